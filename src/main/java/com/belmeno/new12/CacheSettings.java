package com.belmeno.new12;

import android.os.Environment;

/**
 * The offline cache's settings. Downloaded copies live on external storage.
 */
public class CacheSettings {

    /**
     * Downloads and deletes need mounted external storage.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False makes the screens' sync tasks drop every downloaded mark instead of checking the files.
     */
    public static boolean isCacheEnabled() {
        return isAvailable();
    }

    /**
     * True makes the screens' sync tasks start the downloads that are still queued.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
