/*
 * The entries live in a HashMap guarded by the instance lock, while reading and writing cache
 * files take the class lock, so within the process no two maps touch a cache file at once. Every
 * setter changes the entry under the lock and calls the StatusListener only after leaving it, so
 * listeners run without the map's lock held. A merge collects the files to delete inside the lock
 * and hands them to FileDeleteTask afterwards; the DeleteListener hears each result. Callers get
 * copies of entries, never the stored CacheItem objects.
 */
package com.Miralix.AllSong;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: a map from source URI (the key) to a CacheItem, that is the cached file's name
 * in the cache folder, its state, the downloaded flag and the playback position. It is read and
 * written as a cache file in the app's files folder by AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Those services and the screens' sync tasks use a map on other threads than
 * the main one, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * Told when the map has deleted a cached file, with result true when the file is gone.
     */
    public interface DeleteListener {
        /**
         * fileName receives the absolute path that mergeFrom built, not a bare file name.
         */
        void onFileDeleted(String fromUri, String fileName, boolean result);
    }

    /**
     * A shared empty map without listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in a cache file, so a file in another format is refused.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Read when a delete finishes, not when it starts, so a listener set later still hears the
     * result; null means no one is told.
     */
    DeleteListener deleteListener;
    /**
     * Told on every state change, and when the downloaded flag, file name or position of an entry
     * changes, so its owner knows the map needs saving.
     */
    StatusListener statusListener;
    /**
     * Keyed by source URI. Instance methods touch it only while holding this map's lock; read
     * fills a new map before anyone else can see it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Creates the entry when the key has none.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            item.status = state;
        }
        // Unlike the other setters, this notifies even when the state is unchanged or the entry is
        // new.
        notifyChanged(key, state);
    }

    /**
     * NONE for a key without an entry.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * Like setProgress and setFileName, this changes only an existing entry.
     */
    public void setDownloaded(String key, boolean value) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            // Returns without notifying when the key is unknown or the flag already has this
            // value, so repeated calls do not mark the map as needing a save.
            if (item == null || item.isDownloaded == value) return;
            item.isDownloaded = value;
            // The state is captured under the lock, so the listener gets the state that went with
            // this change.
            state = item.status;
        }
        notifyChanged(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isDownloaded;
    }

    /**
     * Keeps the playback position of the track.
     */
    public void setProgress(String key, int value) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null || item.progress == value) return;
            item.progress = value;
            state = item.status;
        }
        notifyChanged(key, state);
    }

    /**
     * The name is a file name inside getDirectory().
     */
    public void setFileName(String key, String name) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            // equals is called on the stored name, so an entry's fileName must be non-null.
            if (item == null || item.fileName.equals(name)) return;
            item.fileName = name;
            state = item.status;
        }
        notifyChanged(key, state);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for a key without one.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so the caller may change it without touching the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The absolute path of the cached file. For a key, it is the path of the entry's file ("" when
     * the entry has no file name). The screens also pass an entry's file name, which is taken in
     * the cache folder, or an absolute path, which is returned as it is. Anything else gives "".
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: an entry with fileName "a.ogg" and cache folder "/x/cache" gives
        // "/x/cache/a.ogg"; an entry with an empty name gives "" even if the key looks like a
        // path.
        if (item != null)
            return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
        if (key == null || key.length() == 0) return "";
        if (key.startsWith("/")) return key;
        if (key.indexOf('/') < 0) return new File(getDirectory(), key).getAbsolutePath();
        return "";
    }

    /**
     * The folder the cached audio files are kept in (see CachePreferences).
     */
    public String getDirectory() {
        return CachePreferences.getDirectory();
    }

    /**
     * A file name for the URI, the same each time for one URI: a hash of the URI and the last
     * segment of its path, e.g. "1f2e3d4c_night_train.ogg", which is what the download
     * notification shows.
     */
    public String generateFileName(String key) {
        // %08x of hashCode gives eight hex digits in two's complement, so a hash of -1 becomes
        // "ffffffff".
        String name = String.format(Locale.US, "%08x", key.hashCode());
        // getLastPathSegment is null for a URI without a path, which leaves the name as the hash
        // alone.
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0)
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return name;
    }

    /**
     * Adds the other map's entries to this one. For a key in both, the other map's entry wins,
     * unless only this one has a downloaded file. When both have a downloaded file and the files
     * differ, this map's file is deleted and the delete listener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one's is taken, so the two locks
        // are never held together and two maps merging into each other cannot block one another.
        Map<String, CacheItem> otherItems = other.copyItems();
        List<String[]> filesToDelete = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Trace: mine downloaded as "a.ogg" and theirs not downloaded keeps mine. Mine
                // "a.ogg" and theirs downloaded as "b.ogg" queues a.ogg for deletion and stores
                // theirs. Mine not downloaded is always replaced, with nothing deleted.
                if (mine != null && mine.isDownloaded && !theirs.isDownloaded) continue;
                if (mine != null && mine.isDownloaded && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName))
                    filesToDelete.add(new String[] {entry.getKey(), new File(getDirectory(), mine.fileName).getAbsolutePath()});
                // The stored value is the copy made by copyItems, so it shares nothing with the
                // other map.
                items.put(entry.getKey(), theirs);
            }
        }
        // Deletes start only after the lock is released; each goes to its own FileDeleteTask and
        // reports through the DeleteListener.
        for (String[] file : filesToDelete) deleteFile(file[0], file[1]);
    }

    /**
     * Reads the map kept in the cache file of that name in the app's files folder. A download that
     * was running when the file was written is queued again. Throws FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Reads and writes of every map share the class lock, so a file is not read in this
        // process while another map is writing it.
        synchronized (AudioCacheMap.class) {
            // AtomicFile.openRead prefers the backup left by an unfinished write over the partial
            // file.
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
            try {
                // A file whose first int is not FILE_VERSION is refused whole rather than read in
                // part.
                if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file format: " + filename);
                AudioCacheMap map = new AudioCacheMap(null);
                // Each entry is read in the order write puts it out: key, file name, downloaded
                // flag, state name, position; a change to one side must be made on the other too.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.fileName = in.readUTF();
                    item.isDownloaded = in.readBoolean();
                    item.status = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    if (item.status == CacheItem.CacheState.DOWNLOADING) item.status = CacheItem.CacheState.QUEUED;
                    map.items.put(key, item);
                }
                return map;
            } catch (IllegalArgumentException e) {
                // An unknown state name
                throw new IOException(e);
            } finally {
                // Closing the DataInputStream also closes the file stream, on success and on every
                // exception.
                in.close();
            }
        }
    }

    /**
     * Writes the map to the cache file of that name in the app's files folder. The old file is
     * kept until the new one is complete.
     */
    void write(Context context, String filename) throws IOException {
        // The entries are copied under the instance lock before the class lock is taken, so the
        // two are never held at once and the map stays usable while the file is written.
        Map<String, CacheItem> snapshot = copyItems();
        synchronized (AudioCacheMap.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            // startWrite keeps the current file as a backup; finishWrite drops it, failWrite
            // restores it.
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeInt(FILE_VERSION);
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.isDownloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
                // The buffer must be flushed before finishWrite, which syncs and closes only the
                // file stream; bytes left in the BufferedOutputStream would be lost.
                out.flush();
                file.finishWrite(stream);
            } catch (IOException e) {
                // The old contents come back and the error is passed on to the caller.
                file.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Each entry goes through the CacheItem copy constructor, so later changes to the map do not
     * reach the copy.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        return copy;
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        // The field is read once, so the null check and the call use the same listener.
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }
}
