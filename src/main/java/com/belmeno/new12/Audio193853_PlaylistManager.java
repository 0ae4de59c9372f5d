/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome by broadcast. onHandleIntent dispatches on the intent action to loadPlaylist, the
 * expander, or savePlaylist. Every step records a PlaylistStatus through setStatus, which writes
 * it to private shared preferences so the static query helpers can read it from any component. A
 * successful load or expand stores its result in the static currentPlaylist before broadcasting,
 * so receivers fetch it with getCurrentPlaylist rather than from the intent. A cancel arrives
 * through onStartCommand on the main thread while work runs on the worker, which is why the task
 * and flag fields are volatile.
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

public class Audio193853_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the last status under the key STATUS; it persists beyond this
     * service instance, so the status can be read even when the service is not running.
     */
    private static final String SHARED_PREFS_NAME = "com.belmeno.new12.Audio193853.PlaylistManager";
    private static final String ACTION_PREFIX = "com.belmeno.new12.Audio193853.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.belmeno.new12.Audio193853.PlaylistManager.broadcast.";

    // IntentService action constants
    public final static String ACTION_LOAD              = ACTION_PREFIX + "LOAD";
    public final static String ACTION_EXPAND            = ACTION_PREFIX + "EXPAND";
    public final static String ACTION_SAVE              = ACTION_PREFIX + "SAVE";
    public final static String ACTION_CANCEL            = ACTION_PREFIX + "CANCEL";

    // Broadcast action constants
    public final static String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for every failed or cancelled operation; its EXTRA_STATUS value, such as
     * CANCELLED_LOADING or ERROR_SAVING, tells which step failed.
     */
    public final static String BROADCAST_PLAYLIST_ERROR       = BROADCAST_PREFIX + "ERROR";

    // Intent config parameter keys
    public final static String EXTRA_FILES_RES_ID               = "com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID              = "com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID        = "com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID         = "com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; when absent, loads use 86400000 ms (24 hours), and a value of zero or less
     * turns the age check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS          = "com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured by the expand action, which saves the expanded playlist under EXTRA_FILENAME
     * afterwards.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING       = "com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent result parameter keys
    public final static String EXTRA_STATUS             = "com.belmeno.new12.PlaylistManager.extra.STATUS";
    /**
     * Present on loaded, not-loaded and saved broadcasts, and on error broadcasts when a filename
     * is known.
     */
    public final static String EXTRA_FILENAME           = "com.belmeno.new12.PlaylistManager.extra.FILENAME";
    /**
     * Carried by the expanded broadcast and by expand error broadcasts when a source playlist
     * existed.
     */
    public final static String EXTRA_PLAYLIST_ID        = "com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it outlives each request and can be read by other classes; it is replaced by every
     * successful load or expand broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory mirror of the stored status; onDestroy reads it to decide whether fileTask may be
     * cancelled, and error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, for either a load or a save; onStartCommand and onDestroy
     * touch it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a cancel intent; the load and expand branches check it so they report a cancellation
     * instead of a result.
     */
    private volatile boolean cancelled;

    public Audio193853_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio193853_PlaylistManager");
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist currentPlaylist) {
        Audio193853_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; any ContextWrapper can ask, so callers
     * need not bind to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load status from preferences
        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * True while a load or expand is underway according to the stored status, not the in-memory
     * field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        // Ensure the superclass method is still called
        super.onCreate();
    }

    /**
     * Cancels a running or pending loader or expander so work does not continue after the service
     * is gone.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING, fileTask holds the save loader built in savePlaylist, so it is
        // left alone; otherwise only a running or pending load is marked CANCELLED.
        if (null != fileTask && status != PlaylistStatus.SAVING) {
            if (fileTask.isRunning() || fileTask.isPending()) {
                    fileTask.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        if (null != expandTask) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }

        // Ensure the superclass method is still called
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can take
     * effect while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // If the cancel action was passed then set the cancelled flag and cancel any
                // file OR expand task that's running!
                cancelled = true;
                // Either task may be null if no load or expand has started yet in this instance.
                if (null != fileTask) {
                    fileTask.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (null != expandTask) {
                    expandTask.cancel();
                }

                // After stopping, the cancel intent is still handed to super below and queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        // Ensure the superclass method is still called
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so requests are handled strictly in the order they were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING first; loadPlaylist then moves it to FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, and this branch picks the matching broadcast.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the playlists was cancelled then broadcast a CANCELLED error message,
                    // otherwise broadcast the result accordingly
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        // A cancel wins over any result, even a loaded playlist; a cancelled
                        // loader returns null and leaves status at LOADING, so this check is what
                        // reports it.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                    } else {
                        // The broadcast carries the status set by loadPlaylist, for example STALE
                        // or NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand branch works on the static currentPlaylist, so a load or expand must
                // have succeeded earlier for it to have input.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;
                    final String playlistId = playlist.id;

                    // Copy config parameters

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when the extra is missing.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an explicitly empty filename blocks saving here; a null filename with
                    // the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If the expand was cancelled before it could actually start then broadcast a CANCELLED error message!
                    if (cancelled) {
                        // A cancel that arrived before expanding began ends the request here with
                        // no expander created.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (null != r) {
                            // Create a new playlist expander to expand out our playlist!
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (null != expandTask) {
                                // Load arrays of icon titles etc from local resources
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = r
                                        .getStringArray(trackTypesResId);

                                // Complete configuration of playlist expander
                                expandTask.config = playlist.config;
                                // The source playlist's config, flags, options and extras are
                                // copied onto the expander before expand runs.
                                expandTask.flags = playlist.flags;
                                expandTask.options = playlist.options;
                                expandTask.extras = playlist.extras;

                                // Now actually expand the playlist
                                newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the files task was cancelled then broadcast a CANCELLED error message
                    // otherwise broadcast the result accordingly
                    if (expandTask != null && expandTask.isCancelled()) {
                        // A cancel that arrived during expand reports CANCELLED_EXPANDING with the
                        // id captured before expanding.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Status is set to EXPANDED before the broadcast, and the broadcast
                        // replaces currentPlaylist. An optional save then moves status through
                        // SAVING to SAVED or ERROR_SAVING, and each of those steps sends its own
                        // broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            broadcastPlaylistExpanded(newPlaylist);
                        }

                        if (saveAfterExpanding) {
                            // Now save the new expanded file!
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // A null expanded playlist, including the case where getResources returned
                        // null, is reported as ERROR_EXPANDING.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or a
                // null or empty filename with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a cached playlist and returns it only when it is fresh, setting the status either way.
     * A null result means stale, missing, failed or cancelled, and the stored status tells which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is captured before loading, so the age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancelled load matches neither branch, so status stays LOADING and null is
                // returned for onHandleIntent to report.
                if (!fileTask.isCancelled() && !fileTask.hasError()) {
                    boolean expired =
                            (now - fileTask.timestamp) > maxAgeMillisecs;
                    // With the default 86400000 ms and a timestamp 90000000 ms old, the age
                    // exceeds the limit, so status becomes STALE and no playlist is returned. A
                    // timestamp in the future also counts as stale, and a max age of 0 or less
                    // skips both checks.
                    if (maxAgeMillisecs > 0
                            && (((now - fileTask.timestamp) < 0) || expired)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING and leads to a
                // not-loaded broadcast.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and reports SAVED or ERROR_SAVING by
     * broadcast. The loader is stored in fileTask, which onDestroy leaves running while status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate inputs before attempting to save file - if any are invalid set error status and broadcast it!
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set here too because the expand branch calls this method directly, without
            // passing through the ACTION_SAVE branch.
            this.setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);

            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns, and the field keeps a copy for this instance.
     */
    private void setStatus(PlaylistStatus status) {
        // Store status
        this.status = status;

        // Get preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            // Create preferences editor
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is set before sending, so a receiver can read the loaded playlist through
     * getCurrentPlaylist; the intent itself carries only the filename.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send the broadcast
        sendBroadcast(intent);
    }

    /**
     * Includes the status name so receivers can tell a stale cache from a missing file or a load
     * error.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send the broadcast
        sendBroadcast(intent);
    }

    /**
     * As with a load, the playlist travels through currentPlaylist, and only its id goes in the
     * intent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Send the broadcast
        sendBroadcast(intent);
    }

    /**
     * Sent only after fileTask.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast result of save action
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send the broadcast
        sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either being
     * absent; the status name is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the broadcast
        sendBroadcast(intent);
    }
}
