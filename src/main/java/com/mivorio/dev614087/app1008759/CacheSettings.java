package com.mivorio.dev614087.app1008759;

import android.os.Environment;

/** The cache settings read by the cache service and the screens; static, so they need no Context. */
public class CacheSettings {
    /** Downloaded files are kept and shown as cached. */
    static boolean cacheEnabled = true;
    /** Downloads left queued are queued again. */
    static boolean autoDownloadEnabled = true;

    /** True while external storage, which holds the cache folder, is mounted for writing. */
    static boolean canUseStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
