/*
 * Being an IntentService, it handles requests one after another on a worker thread and stops
 * itself when none are left. The outcome goes back only through a local broadcast that names the
 * file, so a receiver matches results to requests by FILENAME.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, one request at a time, and hands the map to
 * AudioCacheService through AudioCacheService.putCacheMap before it broadcasts LOADED. A missing
 * file is broadcast as FILE_NOT_FOUND and an unreadable one as ERROR. MERGE_AND_DELETE is sent
 * back as it came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
        String action;
        try {
            // The map is published before the broadcast is built, so it is already in place when
            // any receiver hears LOADED.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.Miralix.AllSong.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.Miralix.AllSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.Miralix.AllSong.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        // The default category is added, so a receiver's IntentFilter must list CATEGORY_DEFAULT
        // to match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        // MERGE_AND_DELETE falls back to false when the request lacks it.
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Miralix.AllSong.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
