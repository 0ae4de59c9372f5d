/*
 * Runs as an Android service that keeps one in-memory audio cache store, answers the
 * AudioCacheStore calls by forwarding them to it, and drives downloads, deletes and persistence
 * through other services. Requests arrive as start intents in onStartCommand or as direct calls
 * from bound clients. Download and cancel requests start FileDownloader, saves start
 * AudioCacheSaver, and loads start AudioCacheLoader. Three receivers, registered in onCreate and
 * unregistered in onDestroy, turn the result broadcasts into cache status changes and this
 * service's own BROADCAST_* intents. pendingSaveName and pendingLoadName make sure only the
 * matching result is acted on, and queuedLoadName chains a load after a save when the active cache
 * is switched.
 */
package com.belmeno.new12;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients can use the service itself as the store, because every store call is forwarded to
 * the current cache object.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but change nothing.
     */
    public static final String ACTION_START = "com.belmeno.new12.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.belmeno.new12.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.belmeno.new12.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.belmeno.new12.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.belmeno.new12.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.belmeno.new12.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends; each one carries CATEGORY_DEFAULT, so
     * receivers must include that category in their filters.
     */
    public static final String BROADCAST_DOWNLOAD_DELETED = "com.belmeno.new12.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.belmeno.new12.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CACHE_LOADED = "com.belmeno.new12.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CACHE_SAVED = "com.belmeno.new12.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.belmeno.new12.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.belmeno.new12.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOAD_CANCELLED = "com.belmeno.new12.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.belmeno.new12.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.belmeno.new12.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by the intents sent to the helper services and the broadcasts received
     * back from them.
     */
    public static final String EXTRA_FROM_URI = "com.belmeno.new12.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.belmeno.new12.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.belmeno.new12.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.belmeno.new12.extra.FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.belmeno.new12.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.belmeno.new12.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE = "com.belmeno.new12.extra.AUDIO_CACHE";
    public static final String EXTRA_FILE = "com.belmeno.new12.extra.FILE";
    public static final String EXTRA_STATUS = "com.belmeno.new12.extra.STATUS";

    /**
     * Used by onStartCommand when a save or load request has no filename or an empty one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.belmeno.new12_cache.dat";

    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
     * delegating method checks it for null.
     */
    private AudioCacheStore cache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the last successfully loaded cache; while it is empty, switchCache loads directly
     * instead of saving first, and the save in onDestroy is skipped.
     */
    private String cacheFileName = "";
    /**
     * Filename of the load in flight; loader results with any other filename are ignored, and a
     * second request for the same name is dropped. It stays null until onCreate sets it to empty.
     */
    private String pendingLoadName;
    /**
     * A load waiting for the current save to report back; the saver receiver starts it on any save
     * outcome.
     */
    private String queuedLoadName = "";
    /**
     * Filename of the save in flight, matched against saver results the same way pendingLoadName
     * is matched for loads.
     */
    private String pendingSaveName;
    private boolean loading;
    private boolean saving;

    private final Handler handler = new Handler();

    /**
     * The single external listener, told about status changes after the service has rebroadcast
     * them.
     */
    private AudioCacheStore.CacheListener listener;

    /**
     * The cache is created here so that the delegating methods work even before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String key) {
        // Once onDestroy has nulled the cache, readers get neutral fallbacks (an empty item,
        // false, NONE or an empty string) instead of an exception.
        return cache != null ? cache.getItem(key): CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        return cache != null && cache.containsItem(key);
    }

    @Override
    public final boolean hasFile(String key) {
        return cache != null && cache.hasFile(key);
    }

    @Override
    public final CacheItem.CacheItemState getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    @Override
    public final String createPath(String fileName) {
        return cache != null ? cache.createPath(fileName) : "";
    }

    /**
     * The listener is stored on the service rather than on the cache. The cache's own listener
     * forwards to this field, so the listener survives when a load replaces the cache object.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String key, int pos) {
        // Writes are silently dropped while the cache is null.
        if (cache != null) cache.setPosition(key, pos);
    }

    @Override
    public final void setPositionAndStatus(String key, int pos, CacheItem.CacheItemState status) {
        if (cache != null) cache.setPositionAndStatus(key, pos, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheItemState status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null) cache.setPath(key, path);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }

    /**
     * Turns downloader broadcasts, keyed by source URI, into status updates on the cache.
     * Broadcasts with a blank URI, or a URI the cache does not contain, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check stands outside the else-if chain below. An action equals at most one of
            // these strings, so at most one branch acts.
            if ("com.belmeno.new12.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The status is set before the broadcast, so a receiver that queries the store
                    // on DOWNLOADING already sees the new state.
                    cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.belmeno.new12.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The downloaded flag is set together with the DOWNLOADED status. autoplay is
                    // read from the incoming broadcast, defaulting to false, and forwarded
                    // unchanged.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, path, autoplay);
                }
            } else if ("com.belmeno.new12.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // A cancellation only records the status; no broadcast is sent from here.
                    cache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                }
            } else if ("com.belmeno.new12.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);

                    // With a non-empty message the URI and the message are broadcast; otherwise
                    // the generic error is sent, whose EXTRA_FILE is empty and so does not name
                    // the URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }// FileDownloaderReceiver

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The cache may be null after an earlier onDestroy, or equal to the shared EMPTY instance;
        // either way a fresh map is created.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // This listener sends STATUS_CHANGE and then notifies the external listener. It belongs to
        // this cache object, so the loader receiver has to install the same kind of listener on
        // every cache it loads.
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
                broadcastStatus(fileName, state);
                if (listener != null) {
                    listener.onStatusChanged(fileName, state);
                }
            }
        });

        // Each receiver is registered only while its field is null, so running onCreate again
        // never registers it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belmeno.new12.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belmeno.new12.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belmeno.new12.FileDownloader.broadcast.ERROR");
            // The filter needs CATEGORY_DEFAULT, because a broadcast that carries a category only
            // matches filters that list that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerPrivateReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belmeno.new12.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belmeno.new12.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, filter);
                // Save state is reset only when the receiver is newly registered, starting the
                // service with no save in flight.
                saving = false;
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belmeno.new12.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belmeno.new12.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) onward the receiver is registered as not exported, so only broadcasts
     * from inside the app reach it. Older versions take no flag.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The receivers are unregistered and the pending names cleared before saving. Clearing
     * pendingSaveName keeps an earlier in-flight save of the same name from blocking this final
     * save, and the result of this save is never received here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        // This must run before the cache is nulled, because saveCache does nothing when the cache
        // is null. It also does nothing while cacheFileName is empty.
        saveCache(cacheFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, the delegating methods return their fallbacks, and download and
        // deleteCachedFile return false.
        cache = null;
    }

    /*
    METHODS FOR COMMUNICATING WITH ACTIVITIES BEGIN
     */

    public final void switchCache(String filename) {
        // An empty name is ignored, and filename must not be null because its length is read
        // directly. With no current cache the new one is loaded at once. With a different current
        // cache the new name is queued and the current one saved first. Example: current "a.dat",
        // switchCache("b.dat") queues "b.dat" and saves "a.dat"; any saver result for "a.dat" then
        // calls loadCache("b.dat"). Asking for the current name clears the queue.
        if (filename.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(cacheFileName)) {
                queuedLoadName = filename;
                saveCache(cacheFileName);
            } else queuedLoadName = "";
        }
    }

    /**
     * Only an item in the DOWNLOADING state causes a CANCEL intent to FileDownloader. The
     * CANCELLED status is recorded later, when the downloader's broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheItemState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED) {
                // queued items are left as they are
            } else if (state == CacheItem.CacheItemState.DOWNLOADING) {
                final Intent intent = new Intent("com.belmeno.new12.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the file is already on disk or a download has been started. It returns
     * false when the cache is null, the URI is blank, or CacheSettings.isAvailable() is false.
     */
    public final boolean download(final String fromUri, final boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The shortcut needs both the cache's record and the real file. If hasFile is true but
            // the file is gone, the method falls through and downloads again.
            if (!overwrite && cache.hasFile(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                final File file = new File(toPath);

                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    broadcastDownloadedAlready(fromUri, toPath, autoplay);
                    return true;
                }
            }

            if (CacheSettings.isAvailable()) {
                // The item is marked QUEUED before the downloader starts; it becomes DOWNLOADING
                // only when the downloader's broadcast comes in.
                cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                final File dir = new File(cache.getCacheDirPath());
                // The result of mkdirs is not checked; the call only makes sure the cache
                // directory exists before the path is built.
                dir.mkdirs();
                // The new path is stored in the cache first and then read back through
                // getFilePath, so the intent carries the path exactly as the cache records it.
                final String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(fromUri));
                // Asks for audio and lists text/html as unacceptable, both passed as extras under
                // the downloader's own key names.
                intent.putExtra("com.belmeno.new12.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.belmeno.new12.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the preconditions hold, even if the path is empty or the asynchronous
     * delete later fails. If the file is already missing, the item is reset to not downloaded and
     * READY at once, without any broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0
                && CacheSettings.isAvailable() && cache.hasFile(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);

            if (toPath != null && toPath.length() > 0) {
                final File file = new File(toPath);

                if (file.exists()) {
                    // The delete runs in FileDeleteTask. Its callback either resets the item and
                    // broadcasts DELETED, or broadcasts an error whose localized message contains
                    // the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The service's setters are used here because they check for a
                                // null cache, and the task may finish after onDestroy has nulled
                                // it.
                                AudioCacheService.this.setDownloaded(fromUri, false);
                                AudioCacheService.this.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(new String[]{toPath});
                } else {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /*
    BROADCAST TO ACTIVITIES METHODS BEGIN
     */

    final void broadcastDeleted(String fromUri, String toPath) {
        // Each broadcast helper builds an implicit intent with its action, CATEGORY_DEFAULT and
        // its extras, and sends it with sendBroadcast.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOAD_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fileName, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum's name string, which receivers can turn back with
        // CacheItemState.valueOf.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloadedAlready(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error leaves EXTRA_FILE empty, so listeners cannot tie it to an item.
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    final void broadcastError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOAD_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cancelled, loaded and saved broadcasts carry the cache filename under
        // EXTRA_FILENAME, while item broadcasts use EXTRA_FILE or EXTRA_FROM_URI.
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /*
    CACHE PERSISTENCE METHODS BEGIN
     */

    private void saveCache(String filename) {
        // The save is skipped for an empty name, a null cache, or a name that is already pending.
        // A save with a different name replaces pendingSaveName, so the earlier save's result will
        // be ignored. The cast requires the cache to be an AudioCacheMap, which it is both as
        // constructed here and as loaded by the receiver.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            pendingSaveName = filename;
            startService(intent);
        }
    }

    /**
     * Only a result whose filename matches pendingSaveName is acted on. Saved, cancelled and error
     * all clear the pending state and start any queued load, so a cache switch goes ahead even if
     * the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belmeno.new12.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastSaved(filename);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.belmeno.new12.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.belmeno.new12.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }//AudioCacheSaverReceiver

    /**
     * The load is skipped if the same name is already pending. If this name was queued, the queue
     * is cleared so the saver receiver does not start it a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            pendingLoadName = filename;
            startService(intent);
            if (filename.equals(queuedLoadName)) queuedLoadName = "";
        }
    }

    /**
     * On LOADED the parcelled cache from the broadcast replaces the current one, cacheFileName is
     * updated, and the listener is installed on the new object. On cancel or error the current
     * cache and cacheFileName stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belmeno.new12.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    cacheFileName = filename;
                    // The cast requires the loader to put an AudioCacheMap under
                    // EXTRA_AUDIO_CACHE.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                    if (filename.equals(queuedLoadName)) queuedLoadName = "";
                    // This is needed because the new object does not carry the listener that was
                    // installed on the cache it replaces.
                    cache.setListener(new AudioCacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
                            broadcastStatus(fileName, state);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, state);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.belmeno.new12.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.belmeno.new12.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }//AudioCacheLoaderReceiver

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since getAction() is dereferenced directly.
        // With START_NOT_STICKY the system does not restart the service with a null intent.
        final String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START)) {
            // nothing to do
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String cachename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Example: a SAVE_CACHE intent without EXTRA_FILENAME saves to
            // "com.belmeno.new12_cache.dat".
            if (cachename == null || cachename.length() == 0) cachename = AudioCacheService.DEFAULT_CACHE_FILENAME;
            saveCache(cachename);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String cachename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (cachename == null || cachename.length() == 0) cachename = AudioCacheService.DEFAULT_CACHE_FILENAME;
            loadCache(cachename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }
}
