/*
 * Each save runs on the IntentService's worker thread, so requests are written in the order they
 * arrive. The foreground notification goes up on every start command, before the intent is queued,
 * and stays while the service runs. buildNotification is also used by AudioCacheUpdater.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the cache file of that name,
 * one request at a time, and broadcasts SAVED, or ERROR when there is no such map or the write
 * fails. It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, or the system stops it; doing it here covers every request.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        // The superclass call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
        // ERROR is the default, so both a missing map and a failed write end in it.
        String action = "com.Miralix.AllSong.AudioCacheSaver.broadcast.ERROR";
        // The map must have been published under this file name beforehand; nothing is read from
        // the file here.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                action = "com.Miralix.AllSong.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        // The default category is added, so a receiver's IntentFilter must list CATEGORY_DEFAULT
        // to match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, so receivers match the result to their request by it.
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
