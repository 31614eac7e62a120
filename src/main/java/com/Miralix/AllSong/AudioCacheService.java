/*
 * Tracks cached audio entries keyed by source URI in an in-memory AudioCacheMap and persists them
 * to named cache files through separate loader, saver, updater and downloader services that report
 * back by local broadcasts. Requests arrive through onStartCommand or bound calls such as
 * startDownload, deleteCachedFile and switchToFile. Download broadcasts update entry status, the
 * pending set and the active count; when the count reaches zero the map is saved if changed and
 * the foreground notification is dropped. loadingFileName and savingFileName record the load or
 * save in flight, so results for other names are ignored. A static map shares AudioCacheMap
 * instances by cache file name, so switching back to a file reuses its map.
 */
package com.Miralix.AllSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistSource {
    /**
     * Handles FileDownloader broadcasts. An event is used when it is tagged with the current cache
     * file name or when its URI is already in the current map. A DOWNLOADED event tagged with
     * another cache file is also handed to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the currently active cache file
            boolean forCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("com.Miralix.AllSong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
                // DOWNLOADING marks the entry and adds the URI to the pending set without raising
                // activeDownloadCount; only startDownload raises the count.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.Miralix.AllSong.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This starts a new if chain instead of continuing the one above, but an intent
            // carries one action, so at most one branch runs.
            if ("com.Miralix.AllSong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Miralix.AllSong.extra.TO_PATH");
                        // Each of these calls goes through the status listener where the status
                        // changes, which moves lastChangeTime and so marks the map unsaved.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired once the file is in place; if it has
                        // been cancelled, the error is dropped and handling goes on.
                        if (intent.getBooleanExtra("com.Miralix.AllSong.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI is removed below, because after the removal
                        // isPendingDownload would always answer false.
                        boolean wasPendingDownload = (forCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is replaced by null; isPendingDownload and
                            // addPendingDownload both accept null.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only counted downloads lower the count. The clamp keeps it at zero when
                        // finishes outnumber counted starts. For example, a DOWNLOADING event for
                        // a URI that startDownload did not count takes the count from 0 to -1, and
                        // the clamp resets it to 0. At zero, pending changes are saved and
                        // stopForeground(true) also removes the notification.
                        if (wasPendingDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above already updated the current map, so a URI in
                    // the current map that was tagged with another cache file also updates that
                    // other file.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.Miralix.AllSong.extra.TO_PATH");
                        // Nothing is forwarded unless the cache file name, the URI and the target
                        // path are all non-empty.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Update the cache file this download belongs to
                            Intent updateIntent = new Intent("com.Miralix.AllSong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the original broadcast, including any autoplay
                            // extras, before the explicit file name, key and path are set on top.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.Miralix.AllSong.extra.KEY", fromUri);
                            updateIntent.putExtra("com.Miralix.AllSong.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.Miralix.AllSong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.Miralix.AllSong.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Miralix.AllSong.extra.TOTAL_BYTES", 0);
                    String toPath = "";
                    {
                        String toPathParam = intent.getStringExtra("com.Miralix.AllSong.extra.TO_PATH");
                        if (toPathParam != null) {
                            int separatorIndex = toPathParam.lastIndexOf('/');
                            if (separatorIndex < 0) separatorIndex = toPathParam.lastIndexOf('\\');
                            if (separatorIndex >= 0) toPath = toPathParam.substring(separatorIndex + 1);
                            else toPath = toPathParam;
                        }
                    }
                    // The builder is shared with the foreground notification and posted under the
                    // same id, so this replaces that notification, keeping its title and icon.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath).setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Miralix.AllSong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Miralix.AllSong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE", errMsg).putExtra("com.Miralix.AllSong.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();
                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each result that matches savingFileName clears it, so the
     * next save of that name is accepted, and starts any load waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Miralix.AllSong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                // Only the save in progress is acknowledged, and results for any other file name
                // are ignored. lastSaveTime moves only on SAVED, to the time the save started, so
                // changes made while it was written, and after CANCELLED or ERROR, stay unsaved.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Miralix.AllSong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Miralix.AllSong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: merge-and-delete loads requested by
     * requestMergeAndDelete, and ordinary loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Miralix.AllSong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                // Merge-and-delete: the current map's entries go into the loaded map, that map
                // becomes current under the current file name, and the loaded file is deleted,
                // marked not found and dropped from the static map.
                if (intent.getBooleanExtra("com.Miralix.AllSong.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        // Merge other cache with current
                        AudioCacheMap otherMap = getCacheMap(filename);
                        if (otherMap != null) {
                            if (otherMap != null) {
                                otherMap.deleteListener = deleteCallback;
                                otherMap.statusListener = statusCallback;
                                // mergeFrom runs on the loaded map with the current map as
                                // argument, so entries move into the loaded map.
                                if (otherMap != cacheMap && cacheMap != null)
                                    otherMap.mergeFrom(cacheMap);
                                cacheMap = otherMap;
                                // Registering under currentFileName replaces the map that name
                                // pointed to, so later switches back to this file find the merged
                                // map.
                                putCacheMap(currentFileName, cacheMap);
                            }
                            // Delete file that was just loaded
                            File file = getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Do nothing
                                    }
                                }).execute(filePath);
                            }
                            // The flag makes requestMergeAndDelete skip this name from now on.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            // Marks the merged map unsaved, so the next saveIfChanged writes it
                            // under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    // This activity does not change currentFileName or loadingFileName
                    return;
                }
                // A LOADED result counts only if its file is still current. Results for a file
                // switched away from are dropped, and the file may be loaded again. switchCache
                // with doLoad true merges the entries gathered while loading into the loaded map.
                if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                    // Looked up by name in the static map, the loaded file's map becomes cacheMap.
                    switchCache(filename, true);
                    // A load that was waiting for this same file is now done, so it is dropped.
                    if (filename.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                } else if (filename != null && filename.equals(loadingFileName))
                    loadingFileName = "";
            } else if ("com.Miralix.AllSong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Miralix.AllSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                if (intent.getBooleanExtra("com.Miralix.AllSong.extra.MERGE_AND_DELETE", false)) {
                    // Mark the file as not found. This activity does not touch currentFileName
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.Miralix.AllSong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
                // Merge errors are dropped without a flag, so a later requestMergeAndDelete for
                // that file is tried again.
                if (intent.getBooleanExtra("com.Miralix.AllSong.extra.MERGE_AND_DELETE", false)) return;
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. The pending slot and active count are released only for URIs still in the
     * pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Miralix.AllSong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Miralix.AllSong.extra.KEY");
                if (key == null || key.length() == 0) return;
                String path = intent.getStringExtra("com.Miralix.AllSong.extra.PATH");
                // The autoplay intent is fired from this result, after the other cache file has
                // been updated.
                if (intent.getBooleanExtra("com.Miralix.AllSong.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // DOWNLOADED is broadcast whether or not the URI was pending; only the count
                    // handling differs.
                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
            } else if ("com.Miralix.AllSong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Miralix.AllSong.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Miralix.AllSong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Miralix.AllSong.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It is
     * created lazily as a ConcurrentHashMap; null means no map has been registered yet.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored, and a null map removes the entry for that name instead of
     * storing null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cacheMap != null) cacheMaps.put(filename, cacheMap);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before any map is registered, or when the name has no map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Saves the current map under the current file name only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" plus the file name into the private "AudioCacheService"
     * preferences; apply writes it asynchronously. requestMergeAndDelete reads it back.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        edit.putBoolean("notfound_" + filename, true);
        edit.apply();
    }

    /**
     * savingFileName and loadingFileName hold the save and load in flight, with "" for none;
     * currentFileName names the file whose entries cacheMap holds.
     */
    private String savingFileName, loadingFileName, currentFileName = "", queuedFileName = "";
    /**
     * Wall-clock milliseconds. lastChangeTime moves on status changes and after loads;
     * lastSaveTime moves only on a confirmed save, to saveStartTime.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    LocalBroadcastManager broadcastManager;
    /**
     * Receives results of deletes done by the map itself and turns them into DELETED or file error
     * broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String fileName, boolean result) {
            if (result) broadcastDeleted(fromUri, fileName);
            else broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, fileName));
        }
    };
    /**
     * Entries of the current cache file. It is replaced on each switch or load and set to null in
     * onDestroy, which is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Attached to every map that becomes current, so each status change marks the cache unsaved
     * and is broadcast.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, state);
            // Forward to an external listener if one is set
            if (externalStatusListener != null) externalStatusListener.onStatusChanged(fileName, state);
        }
    };
    private StatusListener externalStatusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads are in flight; null stands for an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by startDownload and not yet finished, cancelled or failed; while it is
     * above zero the service stays in the foreground.
     */
    private int activeDownloadCount;

    /**
     * Built once, lazily, on the "audio_cache" channel that onCreate creates. The same builder
     * serves the foreground notification and the progress updates, so a value set for one stays on
     * the other.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Build the notification
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves unconditionally, unlike saveIfChanged, and under any given name, still using the
     * current map.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void addPendingDownload(String fromUri) {
        // An ArraySet keeps a URI once even when it is added both by startDownload and by the
        // DOWNLOADING broadcast.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode; the result is handled by
     * AudioCacheLoaderReceiver. Files flagged not found and the current file itself are skipped.
     */
    public void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
                loadIntent.putExtra("com.Miralix.AllSong.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Three cases. Same name: nothing happens. A current file is set: its map is registered and
     * saved, then the target is switched to without merging. No current file yet: the target is
     * switched to with merging, so entries gathered before any file was chosen go into the
     * target's map when one is registered. For example, going from "a" to "b" saves "a", then
     * reuses or loads "b".
     */
    public void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * A repeat request for the file already loading is ignored. loadingFileName is set before the
     * service starts so results can be matched against it.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFileName)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * If the name has no registered map, a fresh empty map is registered and the file is loaded
     * from disk; the old map's entries are not carried over here. If a map is registered, it is
     * reused with this service's listeners attached, and with doLoad true the current entries are
     * merged into it first. currentFileName changes in both cases.
     */
    private void switchCache(String filename, boolean doLoad) {
        AudioCacheMap otherMap = getCacheMap(filename);
        if (otherMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            otherMap.deleteListener = deleteCallback;
            otherMap.statusListener = statusCallback;
            if (doLoad && cacheMap != null && otherMap != cacheMap)
                otherMap.mergeFrom(cacheMap);
            cacheMap = otherMap;
        }
        currentFileName = filename;
    }

    /**
     * An empty FILE extra marks an error not tied to any entry.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for per-entry failures, such as a delete that did not succeed.
     */
    void broadcastFileError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The state goes out as its enum name, so receivers compare strings, not enum values.
     */
    void broadcastStatusChange(String fileName, CacheItem.CacheState state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a change at 1000 ms after a save that started at 900 ms and was confirmed leaves
     * lastSaveTime 900 < 1000, so changes remain unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A save for the name already being saved is refused, not queued. A save for another name
     * replaces savingFileName, so the earlier save's result is then ignored. saveStartTime is
     * taken before the service starts, so changes made during the write count as unsaved.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMap == null) return;
        if (filename.equals(savingFileName)) return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Put this cache map into the static map
        putCacheMap(filename, cacheMap);
        saveIntent.putExtra("com.Miralix.AllSong.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is obtained first because every receiver below registers with it. The
     * channel is created before any notification can be posted on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePreferences.init(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // The shared EMPTY map is swapped for a new map, so listeners are never attached to the
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Miralix.AllSong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Miralix.AllSong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Miralix.AllSong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Miralix.AllSong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Miralix.AllSong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Miralix.AllSong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // A fresh registration starts with no save in flight, so startSaving's same-name
                // check cannot block the first save.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Miralix.AllSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Miralix.AllSong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Miralix.AllSong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Miralix.AllSong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Miralix.AllSong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Receivers are unregistered first, so results of the final save started here are not
     * received. savingFileName is cleared before saveIfChanged, so its same-name check cannot skip
     * that save. The static map still holds the map if it was registered.
     */
    @Override
    public void onDestroy() {
        if (this.fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to the current file name when no name is given; with
     * ONLY_IF_CHANGED, SAVE_CACHE saves only unsaved changes. START and SET_ITEM do nothing beyond
     * starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Miralix.AllSong.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.Miralix.AllSong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean changesOnly = intent.getBooleanExtra("com.Miralix.AllSong.extra.ONLY_IF_CHANGED", false);
            if (!changesOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Miralix.AllSong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Miralix.AllSong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        } else if (action.equals("com.Miralix.AllSong.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.Miralix.AllSong.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Miralix.AllSong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Miralix.AllSong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Miralix.AllSong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds, instead of onBind.
        return true;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, state);
    }

    public void setProgress(String fromUri, int value) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, value);
    }

    public void setDownloaded(String fromUri, boolean value) {
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, value);
    }

    public boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a downloaded file still exists, or when a
     * download was started. Returns false with no map, with an empty URI, or when the cache is
     * unavailable. overwrite only skips the existing-file check; the downloader always receives
     * OVERWRITE false.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            // Need to check that the file has not been deleted for some reason
            String filePath = cacheMap.getFilePath(fromUri);
            // The downloaded flag alone is not trusted; the file must still exist on disk, or a
            // new download is started.
            if (new File(filePath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                // Don't download what we already have
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.Miralix.AllSong.AudioCache.broadcast.ALREADY_IN_CACHE");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", fromUri);
                resultIntent.putExtra("com.Miralix.AllSong.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(resultIntent);
                // Return true here since we do have the requested file
                return true;
            }
        }
        if (CachePreferences.isCacheAvailable()) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The directory is created before the file name is generated and the path handed to
            // the downloader.
            new File(cacheMap.getDirectory()).mkdirs();
            String name = cacheMap.generateFileName(fromUri);
            // The name is stored in the map first, so getFilePath below returns the path the
            // downloader will write to.
            cacheMap.setFileName(fromUri, name);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.Miralix.AllSong.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            downloadIntent.putExtra("com.Miralix.AllSong.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache file, so a DOWNLOADED that arrives after a
            // switch goes to AudioCacheUpdater for this file.
            downloadIntent.putExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.Miralix.AllSong.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloadIntent.putExtra("com.Miralix.AllSong.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.Miralix.AllSong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The count rises and the service enters the foreground before the downloader starts;
            // addPendingDownload then lets repeat calls return early.
            activeDownloadCount++;
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Sends a cancel only for entries that are QUEUED or DOWNLOADING. The entry changes only when
     * FileDownloader broadcasts CANCELLED.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.Miralix.AllSong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.Miralix.AllSong.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false with no map, an empty URI, an unavailable cache or an entry that is not
     * downloaded. Returns true otherwise, including when the path is empty and nothing changes.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!CachePreferences.isCacheAvailable()) return false;
        if (!cacheMap.isDownloaded(fromUri)) return false;
        final String filePath = cacheMap.getFilePath(fromUri);
        // The map is captured here, so the completion callback updates the map that held the file
        // even if cacheMap is replaced first.
        final AudioCacheMap map = cacheMap;
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            // Runs later on task completion and updates the map the file was in,
                            // even after a switch of cache file or the end of the service.
                            map.setDownloaded(fromUri, false);
                            map.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
                return true;
            } else {
                // The file is already gone, only reset the entry
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Without a map these getters return neutral values: CacheItem.empty(), false or "".
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public boolean containsItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        return false;
    }

    public boolean isDownloaded(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fromUri);
        return false;
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }
}
