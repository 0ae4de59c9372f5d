/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time. The result is kept in a static field that getPlaylist and setPlaylist share with callers.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences
 * under "STATUS", so static helpers such as isLoading can read progress from any ContextWrapper
 * without a service instance. Results go out as default-category broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A CANCEL intent takes effect in
 * onStartCommand by flagging the running loader or expander.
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

public class Audio193858_PlaylistManager
extends IntentService
{
    /**
     * Shared by all instances and the static accessors. It is replaced only after a successful
     * load or expand, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so the matching status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent
     * on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * Loader for the current load or save. onDestroy and onStartCommand reach it from the main
     * thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio193858_PlaylistManager()
    {
        super("Audio193858_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist at path only if the read finished without error or cancellation and the
     * file is fresh. Otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled read sets no status and is left for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String path, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // now is taken before the read, so time spent loading does not add to the computed
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, path);
            if (!loader.isCancelled() && !loader.hasError()) {
                long modifiedTime = loader.timestamp;
                // Example: with maxAge 86400000 and a file timestamp 90000000 ms before now, age
                // exceeds maxAge and the result is STALE. A maxAge of 0 or less turns the age
                // check off.
                long age = now - modifiedTime;
                // A saved playlist older than maxAge (or dated in the future) is stale
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // The playlist is built only on the fresh path. A stale file therefore yields
                    // null, and onHandleIntent sends PLAYLIST_NOT_LOADED with status STALE.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // NOT_FOUND to be reported instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. valueOf
     * throws IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(
            "com.belmeno.new12.Audio193858.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path gives ERROR_SAVING and an ERROR broadcast. Success
     * gives SAVED and a PLAYLIST_SAVED broadcast carrying the path.
     */
    private void savePlaylist(Playlist playlist, String path)
    {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader with this save loader means onDestroy, which skips cancelling while
        // status is SAVING, will not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            Intent bi = new Intent();
            bi.setAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", path);
            sendBroadcast(bi);
        }
        catch(IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Persists the enum name with commit, which writes synchronously, so a getStatus call made
     * right after returns the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(
            "com.belmeno.new12.Audio193858.PlaylistManager", Context.MODE_PRIVATE);
        if (pref == null) return;
        SharedPreferences.Editor edit = pref.edit();
        if (edit != null) {
            edit.putString("STATUS", status.name());
            edit.commit();
        }
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading, isSaving and
     * isExpanding all return true.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Before teardown, marks an unfinished load as cancelled unless a save is in progress, and
     * cancels an unfinished expansion.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null
        && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.belmeno.new12.Audio193858.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the path is validated, so isLoading turns true as soon as
            // the intent is handled.
            setStatus(PlaylistStatus.LOADING);
            String loadPath = intent.getStringExtra(
                "com.belmeno.new12.PlaylistManager.extra.FILENAME");
            // maxAge defaults to 86400000 ms, one day, when the extra is absent.
            long maxAge = intent.getLongExtra(
                "com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (loadPath == null || "".equals(loadPath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadPath, null);
                return;
            }
            Playlist playlist = loadPlaylist(loadPath, maxAge);
            // Cancellation is checked before the result, so a playlist read just before a CANCEL
            // arrived is discarded and reported as CANCELLED_LOADING.
            if (cancelRequested 
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadPath, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent bi = new Intent();
                    bi.setAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load. After a cancel or
                    // failure, the previous playlist stays in place.
                    currentPlaylist = playlist;
                    bi.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", loadPath);
                    sendBroadcast(bi);
                }
            }
            else {
                // Reached for stale, missing or unreadable files. The STATUS extra carries the
                // name set by loadPlaylist, so receivers can tell these cases apart.
                Intent ni = new Intent();
                ni.setAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                ni.addCategory(Intent.CATEGORY_DEFAULT);
                ni.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
                ni.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", loadPath);
                sendBroadcast(ni);
            }
        }
        else if ("com.belmeno.new12.Audio193858.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist base = (currentPlaylist != null) ?
                    currentPlaylist : null;
            if (base == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            // The expansion's error broadcasts carry the base playlist's id rather than a file
            // name.
            final String listId = base.id;
            // Each resource id defaults to 0 when its extra is absent. getStringArray then throws
            // Resources.NotFoundException, which propagates out of onHandleIntent.
            final int filesResId = intent.getIntExtra(
                "com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(
                "com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descrResId = intent.getIntExtra(
                "com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                "com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(
                "com.belmeno.new12.PlaylistManager.extra.FILENAME");
            // Only an empty filename disables autoSave. With a null filename SAVE_AFTER_EXPANDING
            // still applies, and savePlaylist then reports ERROR_SAVING.
            boolean autoSave = ("".equals(filename)) ? false :
                intent.getBooleanExtra(
                    "com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);
            // A CANCEL that arrived before this point skips the expansion entirely.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            }
            else if (base != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the base playlist's id, title, source settings and
                    // options, and expands from the four string arrays read from resources.
                    expander = new Playlist.PlaylistExpander(base.id, base.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descrs = res.getStringArray(descrResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.sourceType = base.sourceType;
                        expander.sourceId = base.sourceId;
                        expander.sourcePath = base.sourcePath;
                        expander.options = base.options;
                        playlist = expander
                            .expand(files, titles, descrs, trackTypes)
                            .build();
                    }
                }
            }
            // Cancellation takes priority over the result: an expander cancelled part-way is
            // reported as CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, listId);
            }
            else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, listId);
            }
            else {
                // EXPANDED is stored and broadcast before the optional save. savePlaylist then
                // moves the status on to SAVING, then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent bi = new Intent();
                    bi.setAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bi.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(bi);
                }
                if (autoSave) {
                    savePlaylist(playlist, filename);
                }
            }
        }
        else if ("com.belmeno.new12.Audio193858.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds when this intent is handled. If it is null,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String savePath = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, savePath);
        }
        else if ("com.belmeno.new12.Audio193858.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for every start request, so a CANCEL reaches the loader or expander
     * while onHandleIntent is still busy on the worker thread. The CANCEL intent is still handed
     * to super and queued, but onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null
        && "com.belmeno.new12.Audio193858.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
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

    /**
     * The STATUS extra reads the status field, so callers set the error status first. FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String path, String playlistId)
    {
        Intent ei = new Intent();
        ei.setAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.ERROR");
        ei.addCategory(Intent.CATEGORY_DEFAULT);
        ei.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            ei.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", path);
        }
        if (playlistId != null) {
            ei.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(ei);
    }
}
