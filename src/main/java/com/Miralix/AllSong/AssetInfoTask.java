/*
 * Runs MediaMetadataRetriever on a background thread against the descriptor given to execute,
 * builds a TrackInfo, and hands it to the callback in onPostExecute. The task owns the descriptor:
 * the finally block closes it whether reading worked or not, so the caller must not use it after
 * execute.
 */
package com.Miralix.AllSong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, then closes the descriptor. The
 * callback gets them on the UI thread, or null when the asset could not be read.
 */
final class AssetInfoTask extends AsyncLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    /**
     * CTor
     *
     * @param callback receives the tags
     */
    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; execute with no argument throws here.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the offset and length are passed along.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The TrackInfo is built while the retriever is still open, because the finally block
            // releases it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The asset could not be parsed, so there are no tags to show.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // release() declares IOException from API 29 on; nothing is left to undo.
            }
            try {
                fd.close();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback must accept null, which arrives when parsing failed.
        callback.onInfoLoaded(info);
    }
}
