/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and broadcasts each outcome. A LOAD keeps a stored playlist only if it is recent enough.
 * An EXPAND builds a new playlist from the current one and four string-array resources, then may
 * save it. A SAVE writes the current playlist to a file. The static currentPlaylist carries
 * results between requests and callers, each status is committed to SharedPreferences for the
 * static getters, and a CANCEL is acted on in onStartCommand on the main thread.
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

public class Audio193857_PlaylistManager extends IntentService {
    
    /**
     * Latest status, read by broadcastError and onDestroy, with each write mirrored to
     * SharedPreferences by setStatus. It is volatile because onDestroy reads it on the main thread
     * while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call. onStartCommand and onDestroy mark it
     * CANCELLED from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Left set after its EXPAND finishes, so a later LOAD's cancellation check also consults the
     * last expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by a CANCEL on the main thread and read by the worker. No code here clears it, so
     * each later LOAD or EXPAND handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives this service instance, which the IntentService stops when
     * its queue empties; other code uses getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio193857_PlaylistManager() {
        // The IntentService gives this name to the worker thread it starts.
        super("Audio193857_PlaylistManager");
    }
    
    /**
     * Returns a playlist only when the status ends as FRESH; every other outcome returns null and
     * leaves the reason in status. A maxAgeMillisecs of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String storedPlaylistFilename, long maxAgeMillisecs) {
        Playlist playlistInstance = null;
        
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the load, so the time spent reading does not add to the
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, storedPlaylistFilename);
                // A cancellation leaves the status at LOADING; a failure without an exception
                // sets ERROR_LOADING.
                if ((!storage.isCancelled())&&(!storage.hasError())) {
                    // OK, file loaded
                    // Check if stale
                    long firstCreated = storage.timestamp;
                    // With the default of 86,400,000 ms, a timestamp 3,600,000 ms old is accepted
                    // as FRESH and one 172,800,000 ms old is STALE. A timestamp ahead of now gives
                    // a negative age, which is STALE as well.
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
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND and not as ERROR_LOADING.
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
     * A null instance, or a null or empty filename, skips the write and reports ERROR_SAVING with
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist instance, String storedPlaylistFilename) {
        if ((instance != null)&&(storedPlaylistFilename != null)&&(!"".equals(storedPlaylistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Once replaced, storage is what a CANCEL marks; onDestroy does not cancel it while
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(instance);
            if (storage != null) {
                try {
                    storage.save(this, storedPlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast playlist saved
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field is updated first so a following broadcastError sends the new status. commit blocks
     * the calling thread until the value is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.Audio193857.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field when the intent is sent, so setStatus must run before
     * this. FILENAME and PLAYLIST_ID are included only when non-null.
     */
    private void broadcastError(String storedPlaylistFilename, String expandedPlaylistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.ERROR");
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
     * Called on the main thread for each delivered intent before super queues it, so a CANCEL acts
     * at once rather than after the request in progress. The CANCEL intent is still queued, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belmeno.new12.Audio193857.PlaylistManager.action.CANCEL".equals(action)) {
                // Signal cancellation
                cancelled = true;
                // Both may be null when nothing has started in this instance.
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which also cancels any loader or expander
                // still running.
                stopSelf();
            }
            
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Executes on the worker thread, one intent at a time in arrival order. LOAD, EXPAND and SAVE
     * each finish with a status and at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist instance = null;
        
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belmeno.new12.Audio193857.PlaylistManager.action.LOAD".equals(action)) {
                // Committed before the filename check, so getStatus reads LOADING throughout the
                // request.
                setStatus(PlaylistStatus.LOADING);
                String storedPlaylistFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if ((storedPlaylistFilename != null)&&(!"".equals(storedPlaylistFilename))) {
                    instance = loadPlaylist(storedPlaylistFilename, maxAgeMillisecs);
                    // Checked after the load through the flag, the loader and the expander, so a
                    // playlist loaded just before a CANCEL is not published.
                    if ((!cancelled)
                        &&
                        ((storage == null)||(!storage.isCancelled()))
                        &&
                        ((expander == null)||(!expander.isCancelled()))) {
                        
                        if (instance != null) {
                            if (instance != null) {
                                // Broadcast success
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // sees this playlist.
                                currentPlaylist = instance;
                                resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
                                sendBroadcast(resultIntent);
                            }
                        }
                        else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, as
                            // the reason nothing was loaded.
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
                    // A null or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(storedPlaylistFilename, null);
                }
            }
            else if ("com.belmeno.new12.Audio193857.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base comes from a LOAD, an earlier EXPAND or setCurrentPlaylist. Without
                // one, the request ends as ERROR_EXPANDING with an ERROR broadcast that has no
                // filename or ID.
                Playlist basePlaylist = currentPlaylist;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // All four IDs must name string-array resources. An absent extra reads as 0,
                    // which is not a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String storedPlaylistFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                    // Requires the flag and a filename that is not the empty string. A null
                    // filename gets through here and is then refused by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(storedPlaylistFilename)) && intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // Checked once before expanding, and this branch returns at once, so the
                    // checks below only run after an expansion was attempted.
                    if (cancelled) {
                        instance = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // Broadcast error
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand starts, so a CANCEL or onDestroy
                            // on the main thread can reach it while it runs.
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
                                
                                // If the expander was cancelled while this ran, the check below
                                // reports CANCELLED_EXPANDING even when an instance was built.
                                instance = expander.expand(filenamesAry, titlesAry, descriptionsAry, trackTypesAry).build();
                            }
                        }
                    }
                    // Decides the outcome: a cancelled expander gives CANCELLED_EXPANDING, a
                    // non-null instance is published, and a null one, as when getResources
                    // returned null, gives ERROR_EXPANDING.
                    if ((expander == null)||(!expander.isCancelled())) {
                        if (instance != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (instance != null) {
                                // Broadcast success
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.belmeno.new12.Audio193857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist before the broadcast makes the
                                // expanded playlist the base for the next EXPAND or SAVE.
                                currentPlaylist = instance;
                                resultIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", instance.id);
                                sendBroadcast(resultIntent);
                            }
                            
                            // Runs after the EXPANDED broadcast, and its SAVING and SAVED or
                            // ERROR_SAVING statuses replace EXPANDED in getStatus.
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
            else if ("com.belmeno.new12.Audio193857.PlaylistManager.action.SAVE".equals(action)) {
                // Set before any check; savePlaylist sets SAVING again, or reports ERROR_SAVING
                // for a null currentPlaylist or a null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                String storedPlaylistFilename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, storedPlaylistFilename);
            }
            else if ("com.belmeno.new12.Audio193857.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED except while saving, so an unfinished
        // save is not marked cancelled.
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
     * Reads the last committed status from the file setStatus writes, so it works from any
     * component with a context; it returns UNKNOWN when the key is absent. In the shown code only
     * setStatus writes this key, with a constant's name that valueOf maps back; a string naming no
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belmeno.new12.Audio193857.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null)&&(prefs.contains("STATUS"))) {
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }
    
    /**
     * These report the last committed status rather than whether the service is running; a status
     * such as EXPANDING remains until the next setStatus.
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
     * Sets the base used by the next EXPAND and the playlist written by the next SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
}
