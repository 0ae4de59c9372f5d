/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. A LOAD reads a stored playlist and keeps it only if
 * it is fresh enough. An EXPAND builds a new playlist from the current one plus four string-array
 * resources, and may then save it. A SAVE writes the current playlist to a file. The static
 * currentPlaylist holds the result of a load or expansion and is the input for expand and save.
 * Every status change is committed to SharedPreferences so the static getters can read it, and a
 * CANCEL intent is acted on in onStartCommand before it is queued.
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

public class Audio193856_PlaylistManager extends IntentService {
    
    /**
     * Latest status, read by broadcastError and onDestroy; setStatus mirrors each write to
     * SharedPreferences. It is volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced by each loadPlaylist and savePlaylist call.
     * onStartCommand and onDestroy mark it CANCELLED from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Stays set after its EXPAND ends, so the cancellation check in a later LOAD also looks at
     * whether the last expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by the worker. Nothing in this
     * class resets it, so every later LOAD or EXPAND handled by this instance takes its cancelled
     * branch.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty; other code reaches it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio193856_PlaylistManager() {
        // The IntentService uses this name for the worker thread it creates.
        super("Audio193856_PlaylistManager");
    }
    
    /**
     * Returns the playlist only when the status ends as FRESH; stale, missing, failed and
     * cancelled loads return null, with the reason left in status. A maxAgeMillisecs of zero or
     * less turns the age check off.
     */
    private Playlist loadPlaylist(String storedPlaylistFilename, long maxAgeMillisecs) {
        Playlist playlistInstance = null;
        
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, storedPlaylistFilename);
                // A cancelled load throws nothing and sets no status here, so the status stays
                // LOADING; a failed one sets ERROR_LOADING.
                if ((!storage.isCancelled())&&(!storage.hasError())) {
                    // OK, file loaded
                    // Check if stale
                    long firstCreated = storage.timestamp;
                    // With the one-day default of 86,400,000 ms, a timestamp one hour old gives an
                    // age of 3,600,000, which is in range, so FRESH; one two days old gives
                    // 172,800,000, so STALE. A timestamp later than now gives a negative age,
                    // which also counts as STALE.
                    long age = now - firstCreated;
                    if ((maxAgeMillisecs <= 0L)||((age >= 0L)&&(age <= maxAgeMillisecs))) {
                        playlistInstance = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, which gives
                // a missing file its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlistInstance;
    }
    
    /**
     * Writes instance to the file and broadcasts PLAYLIST_SAVED. A null instance, or a null or
     * empty filename, gives ERROR_SAVING and an ERROR broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist instance, String storedPlaylistFilename) {
        if ((instance != null)&&(storedPlaylistFilename != null)&&(!"".equals(storedPlaylistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage means a CANCEL now acts on this saver rather than the earlier
            // loader; onDestroy leaves it alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(instance);
            if (storage != null) {
                try {
                    storage.save(this, storedPlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast playlist saved
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.belmeno.new12.Audio193856.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
                    sendBroadcast(resultIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    
                    // Broadcast error
                    broadcastError(storedPlaylistFilename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            // Broadcast error
            broadcastError(storedPlaylistFilename, null);
        }
    }
    
    /**
     * The field is set before prefs are written, so a broadcastError that follows reads the new
     * value. commit blocks the calling thread, the worker in most calls, until the value is
     * stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.Audio193856.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is read from the field at send time, so callers set the status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String storedPlaylistFilename, String expandedPlaylistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.belmeno.new12.Audio193856.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
        if (storedPlaylistFilename != null) {
            resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
        }
        if (expandedPlaylistId != null) {
            resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
        }
        sendBroadcast(resultIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * so a CANCEL takes effect at once instead of waiting behind the request in progress. The
     * CANCEL intent still goes to super and is queued; onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belmeno.new12.Audio193856.PlaylistManager.action.CANCEL".equals(action)) {
                // Signal cancellation
                cancelled = true;
                // Either object may be null if no load, save or expand has started in this
                // instance.
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy and its own cancellation of any
                // running loader or expander.
                stopSelf();
            }
            
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. LOAD, EXPAND
     * and SAVE each set a status and end with at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist instance = null;
        
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belmeno.new12.Audio193856.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so getStatus reports
                // LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String storedPlaylistFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if ((storedPlaylistFilename != null)&&(!"".equals(storedPlaylistFilename))) {
                    instance = loadPlaylist(storedPlaylistFilename, maxAgeMillisecs);
                    // Cancellation is checked after the load through the flag, the loader or the
                    // expander, so a playlist loaded just before a CANCEL is discarded rather than
                    // published.
                    if ((!cancelled)
                        &&
                        ((storage == null)||(!storage.isCancelled()))
                        &&
                        ((expander == null)||(!expander.isCancelled()))) {
                        
                        if (instance != null) {
                            if (instance != null) {
                                // Broadcast success
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.belmeno.new12.Audio193856.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver that
                                // calls getCurrentPlaylist gets this playlist.
                                currentPlaylist = instance;
                                resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
                                sendBroadcast(resultIntent);
                            }
                        }
                        else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.belmeno.new12.Audio193856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", this.status.name());
                            resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
                            
                            // Broadcast error
                            sendBroadcast(resultIntent);
                        }
                    }
                    else { // cancelled while or after loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        // Broadcast cancelled
                        broadcastError(storedPlaylistFilename, null);
                    }
                }
                else {
                    // A null or empty filename fails the request before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(storedPlaylistFilename, null);
                }
            }
            else if ("com.belmeno.new12.Audio193856.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is whatever a LOAD, an earlier EXPAND or setCurrentPlaylist left. With
                // none, the request ends as ERROR_EXPANDING with an ERROR broadcast that carries
                // no filename or ID.
                Playlist basePlaylist = currentPlaylist;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // Each of the four IDs must name a string-array resource. A missing extra
                    // reads as 0, which is not a valid resource ID, so getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String storedPlaylistFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(storedPlaylistFilename)) && intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // Checked only once, before expanding; a CANCEL that arrives during expand is
                    // caught below through expander.isCancelled.
                    if (cancelled) {
                        instance = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // Broadcast error
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL from
                            // onStartCommand or onDestroy can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                // Get the arrays from the passed-in resource IDs
                                String[] filenamesAry = resources.getStringArray(filesResId);
                                String[] titlesAry = resources.getStringArray(titlesResId);
                                String[] descriptionsAry = resources.getStringArray(descriptionsResId);
                                String[] trackTypesAry = resources.getStringArray(trackTypesResId);
                                
                                // Copy properties from the base playlist to the expander
                                expander.album = basePlaylist.album;
                                expander.genre = basePlaylist.genre;
                                expander.artist = basePlaylist.artist;
                                expander.artwork = basePlaylist.artwork;
                                
                                // If expander.cancel is called while this runs and isCancelled is
                                // true afterwards, the outcome below is CANCELLED_EXPANDING even
                                // when an instance was built.
                                instance = expander.expand(filenamesAry, titlesAry, descriptionsAry, trackTypesAry).build();
                            }
                        }
                    }
                    // This branch is taken when the early cancel branch already set this status
                    // and sent its ERROR broadcast, so the cancel is reported only once.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before expanding, already reported above
                    }
                    else if ((expander == null)||(!expander.isCancelled())) {
                        if (instance != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (instance != null) {
                                // Broadcast success
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.belmeno.new12.Audio193856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast, so the next EXPAND or SAVE starts from it.
                                currentPlaylist = instance;
                                resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", instance.id);
                                sendBroadcast(resultIntent);
                            }
                            
                            // Saving runs after the EXPANDED broadcast and overwrites the status
                            // with SAVING, then SAVED or ERROR_SAVING, so getStatus no longer
                            // reports EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(instance, storedPlaylistFilename);     
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            
                            // Broadcast error
                            broadcastError(null, basePlaylistId);
                        }
                    }
                    else { // cancelled after finishing expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // Broadcast cancelled
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast error
                    broadcastError(null, null);
                }
            }
            else if ("com.belmeno.new12.Audio193856.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the input is checked. savePlaylist then sets SAVING again,
                // or goes straight to ERROR_SAVING when currentPlaylist is null or the filename is
                // null or empty.
                setStatus(PlaylistStatus.SAVING);
                String storedPlaylistFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, storedPlaylistFilename);
            }
            else if ("com.belmeno.new12.Audio193856.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // A loader still running or pending is marked CANCELLED unless a save is under way, so a
        // save in progress is not marked cancelled.
        if ((status != PlaylistStatus.SAVING)
            &&
            (storage != null)
            &&
            ((storage.isRunning())||(storage.isPending()))) {
            
            storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if ((expander != null)
            &&
            ((expander.isRunning())||(expander.isPending()))) {
            
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Reads the last committed status from the preferences file that setStatus writes, so any
     * component with a context can call it without the service; it returns UNKNOWN if nothing was
     * ever written. In the shown code only setStatus writes this key, always with a constant's
     * name, which valueOf maps back; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belmeno.new12.Audio193856.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null)&&(prefs.contains("STATUS"))) {
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }
    
    /**
     * These helpers report the last committed status, not whether the service is running;
     * EXPANDING, for instance, stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Replaces the base that the next EXPAND or SAVE uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
}
