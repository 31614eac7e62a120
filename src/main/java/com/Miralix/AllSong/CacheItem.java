/*
 * Holds the cache record of one audio URI as plain mutable fields; the copy constructor gives a
 * snapshot that can be handed out while the live entry keeps changing, and empty gives the record
 * for an unknown URI.
 */
package com.Miralix.AllSong;

/**
 * One entry of the audio cache: the state of a source URI, whether its file is downloaded, the
 * file's name in the cache folder and the playback position.
 */
public class CacheItem {
    /**
     * READY means idle with no transfer running; whether the file is there is told by
     * isDownloaded. PLAYING, STREAMING, PAUSED and STOPPED are set by the screens from the player.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts at NONE, which empty relies on to mark a URI the cache has never seen.
     */
    public CacheState status = CacheState.NONE;
    public boolean isDownloaded;
    /**
     * The file name inside the cache folder, "" when none was given yet.
     */
    public String fileName = "";
    /**
     * The playback position kept for the track.
     */
    public int progress;

    CacheItem() {
    }

    /**
     * A copy, so a reader on another thread sees one consistent entry.
     */
    CacheItem(CacheItem other) {
        this.status = other.status;
        this.isDownloaded = other.isDownloaded;
        // Strings are immutable, so sharing the reference still leaves the copy unaffected by
        // later changes to the original entry.
        this.fileName = other.fileName;
        this.progress = other.progress;
    }

    /**
     * An entry for a URI that is not in the cache: state NONE, not downloaded, no file name.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
