/*
 * Decides whether audio can be cached and queued, from static state set once by init: the cache
 * folder and the application context. The checks build on each other, isCacheAvailable on
 * isCachingEnabled, and isQueueingEnabled on that plus the active network, and all report false
 * until init has run.
 */
package com.Miralix.AllSong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the audio cache can be used. The state comes from init, which AudioCacheService calls
 * in onCreate: the cache folder (in the app's external files folder, or its internal one when
 * there is no external storage) and the application context for the network check.
 */
public class CachePreferences {
    private static Context context;
    private static File directory;

    static void init(Context context) {
        // Keeping the application context, not the caller's, lets the static field outlive the
        // service that passed it.
        CachePreferences.context = context.getApplicationContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        directory = new File(base, "cache");
    }

    /**
     * The folder the cached audio files are kept in, "" before init.
     */
    static String getDirectory() {
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * True when files can be downloaded to and deleted from the cache folder.
     */
    public static boolean isCacheAvailable() {
        return isCachingEnabled();
    }

    /**
     * True when the cache folder is known and can be written.
     */
    public static boolean isCachingEnabled() {
        // The folder is created on the first check; mkdirs is only tried when it is not a
        // directory yet.
        return directory != null && (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * True when queued downloads may start: caching is possible and the device is online.
     */
    public static boolean isQueueingEnabled() {
        // Returning here first also keeps the null context from being used before init, since
        // directory is null then too.
        if (!isCachingEnabled()) return false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
