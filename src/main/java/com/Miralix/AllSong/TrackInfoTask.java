/*
 * Opens the source in a MediaMetadataRetriever on the background thread and copies the tags into a
 * TrackInfo. It then releases the retriever and passes the result, or null, to the callback in
 * onPostExecute.
 */
package com.Miralix.AllSong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by a local path or by a URL (a remote file). The
 * callback gets them on the UI thread, or null when the file could not be read.
 */
final class TrackInfoTask extends AsyncLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    /**
     * CTor
     *
     * @param callback receives the tags
     */
    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Each lookup gets its own retriever, released in the finally block whatever happens. A
        // null argument fails at startsWith with a RuntimeException and so also ends as null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path is opened as a file. A URL goes through the platform's HTTP media source,
            // which the header-map form selects on every API level.
            if (uris[0].startsWith("/"))
                retriever.setDataSource(uris[0]);
            else
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            // TrackInfo reads every tag before the finally block releases the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be opened or parsed, so there are no tags to show.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // release() declares IOException from API 29 on; nothing is left to undo.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the UI thread with null as well as with tags, so callbacks handle both.
        callback.onInfoLoaded(info);
    }
}
