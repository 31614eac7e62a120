package com.Miralix.AllSong;

/**
 * Receives the tags read by TrackInfoTask or AssetInfoTask, on the UI thread.
 */
interface TrackInfoCallback {
    /**
     * Called when the lookup has finished.
     *
     * @param info the tags, or null when the file could not be read
     */
    void onInfoLoaded(TrackInfo info);
}
