/*
 * Records one download result per request, in order, on the IntentService's worker thread. The map
 * comes from memory first, then from the file, and a new empty map when there is no file, so the
 * entry is recorded even for a cache that was never saved. Any other read failure, such as an
 * unknown format, or a failed write ends in ERROR.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED: the
 * entry KEY of cache file AUDIO_CACHE_FILENAME gets the file at PATH), using the map kept in
 * memory for that file or else the file itself, and writes the file. It broadcasts SAVED or ERROR
 * with the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to
 * AudioCacheService. It is started with startForegroundService, so it runs in the foreground
 * while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same reason as in AudioCacheSaver: a service started with startForegroundService must go
        // to the foreground soon after starting.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.Miralix.AllSong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Miralix.AllSong.extra.KEY");
        String path = intent.getStringExtra("com.Miralix.AllSong.extra.PATH");
        String action = "com.Miralix.AllSong.AudioCacheUpdater.broadcast.ERROR";
        try {
            // When the map is held in memory, the change is made on that same object, so its
            // holder sees the new entry without reading the file again.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // setStatus comes first because it creates the entry; setFileName and setDownloaded
            // change only existing entries and would do nothing without it.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Only the last path segment is stored, since getFilePath joins names with the cache
            // folder: "/x/cache/a.ogg" becomes "a.ogg".
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.write(this, filename);
            action = "com.Miralix.AllSong.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request but not its action, so the broadcast keeps
        // its own action.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
