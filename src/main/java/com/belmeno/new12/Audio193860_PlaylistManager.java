/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are queued and handled one
 * at a time on a worker thread by onHandleIntent, while CANCEL is caught in onStartCommand on the
 * main thread so it can reach work already running. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can answer from any context without a reference to the service. Results go
 * out as broadcasts. A loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so that field must be filled first by LOAD, EXPAND or setCurrentPlaylist.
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

public class Audio193860_PlaylistManager extends IntentService {
    
    /**
     * Last status set by this instance. broadcastError and the NOT_LOADED broadcast copy its name,
     * so setStatus must run before them. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this same instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the current load or save. onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be inside load.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the most recent EXPAND. It is kept so a cancel can reach it during expand, and
     * LOAD handling also reads it afterwards.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Process-wide playlist shared by every instance and by callers of the static accessors. It is
     * not volatile, and it is written from the worker thread.
     */
    private static Playlist currentPlaylist;

    public Audio193860_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audio193860_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load ended without cancel or error and the file is fresh.
     * Otherwise it returns null and leaves the reason in the status: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
        // A new loader per call replaces the field, so a cancel arriving now targets this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    boolean isFresh = true;
                    // Age is measured from the time taken before loading. With t0 = 100000,
                    // timestamp = 40000 and a max age of 50000, the age is 60000, which exceeds
                    // 50000, so the result is STALE and null. A max age of 0 or less turns the
                    // check off. A negative age, meaning a timestamp after t0, counts as stale.
                    long age = t0 - loader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        isFresh = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                    if (isFresh) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasError()) {
                    // Reached on cancel or error. A cancel with no error sets no status here,
                    // leaving LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, including one
     * already destroyed. It returns UNKNOWN when nothing was stored. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.belmeno.new12.Audio193860.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes the playlist through a loader built around it. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
     * from save ends in ERROR_SAVING and an ERROR broadcast carrying the name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
         && (filename != null)
         && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.belmeno.new12.Audio193860.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                    // Returning here skips the error reporting below, which an IOException falls
                    // through to.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the value is stored before the worker goes on to any
     * broadcast that follows. getStatus in other components then sees the same state.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(
            "com.belmeno.new12.Audio193860.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The file name and playlist id are added only when
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.belmeno.new12.Audio193860.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These three checks read only the persisted status, so they work without starting or binding
     * to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On teardown, a pending or running load is marked cancelled and a pending or running expand
     * is cancelled. The loader is left alone while status is SAVING, so a save in progress is not
     * marked.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
             && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        if ((expander != null)
         && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Each branch
     * sets a status first, so observers see LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belmeno.new12.Audio193860.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day.
                // Passing 0 or a negative value accepts a playlist of any age.
                long maxAgeMilliSecs = intent.getLongExtra(
                    "com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1000*60*60*24L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after the load returns, since a cancel arriving mid-load only flips
                    // flags. A cancelled expander left from an earlier EXPAND also counts here.
                    if (cancelled
                     || ((loader != null) && loader.isCancelled())
                     || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The current playlist is replaced only on success. The NOT_LOADED
                        // broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.belmeno.new12.Audio193860.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                i.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.belmeno.new12.Audio193860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                } else {
                	// An absent or empty filename fails at once without creating a loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.belmeno.new12.Audio193860.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the static current playlist, so one must be set beforehand.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four extras name string-array resources. Their default of 0 is no
                    // resource, and Resources.getStringArray throws NotFoundException for an
                    // unknown id, so callers must pass all four.
                    int filesArrayResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // The save flag is read only when the filename is not empty. A null filename
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    final String[] files, titles, descriptions, types;
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips expansion. newPlaylist stays
                    // null, and the !cancelled test below keeps ERROR_EXPANDING from following.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files = res.getStringArray(filesArrayResId);
                                titles = res.getStringArray(titlesArrayResId);
                                descriptions = res.getStringArray(descriptionsArrayResId);
                                types = res.getStringArray(trackTypesArrayResId);
                                // Copying these fields keeps the expanded playlist's description,
                                // image, author and date equal to the source's.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.date = playlist.date;
                                newPlaylist = expander
                                    .expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, because expander.cancel() from the main thread
                    // can stop it partway.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.belmeno.new12.Audio193860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so receivers can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(newPlaylist);
                            i.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.belmeno.new12.Audio193860.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getCurrentPlaylist holds. A null playlist or a missing name ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));
            } else if ("com.belmeno.new12.Audio193860.PlaylistManager.action.CANCEL".equals(action)) {
                // this block intentionally empty (cancellation 
                // is handled in onStartCommand())
            }
        }
    }

    /**
     * Runs on the main thread before the intent reaches the worker queue, so CANCEL takes effect
     * while a LOAD or EXPAND is still running. It flags the instance, marks the loader CANCELLED,
     * cancels the expander and stops the service. The intent is still passed to the superclass and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belmeno.new12.Audio193860.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super
            .onStartCommand(intent, flags, startId);
    }
}
