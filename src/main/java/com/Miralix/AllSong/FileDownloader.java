/*
 * Fetches audio files for the cache as an IntentService: requests queue up and onHandleIntent runs
 * them one by one on a worker thread, while a CANCEL is recorded in cancelTimes as soon as it
 * arrives in onStartCommand. Each download checks cancelTimes before starting and before writing
 * every chunk, streams into the part file and reports each stage through local broadcasts built by
 * newBroadcast.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The request sends the
 * ACCEPT_HEADER as its Accept header and refuses a response whose MIME type is one of the
 * UNACCEPTABLE_MIME_TYPES. The data goes to a ".part" file that is renamed to TO_PATH when it is
 * complete. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT as
 * they came), CANCELLED or ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * For each source URI, the TIMESTAMP of its last CANCEL. A download requested at or before
     * that time is not done, or is stopped if it is running. Written on the main thread in
     * onStartCommand and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, at once, and so reaches the running download and the queued ones.
     * It is then queued like any request and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it waits in the queue, which
        // is why a cancel can stop a download already in progress.
        if ("com.Miralix.AllSong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
            // A CANCEL without TIMESTAMP uses the current time, so it covers every request for
            // that URI made up to now; a later CANCEL replaces the earlier time.
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.Miralix.AllSong.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.Miralix.AllSong.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.Miralix.AllSong.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.Miralix.AllSong.extra.TO_PATH");
        // A request with no TIMESTAMP gets 0, so any recorded CANCEL for its URI stops it.
        long timestamp = intent.getLongExtra("com.Miralix.AllSong.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(newBroadcast("com.Miralix.AllSong.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        broadcast(newBroadcast("com.Miralix.AllSong.FileDownloader.broadcast.DOWNLOADING", intent));
        // Writing to a separate part file means TO_PATH is only renamed into place once the whole
        // body is in, so a reader never sees a half-written track.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.Miralix.AllSong.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or 404, becomes an IOException and so an
            // ERROR broadcast whose message holds the code.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> refusedTypes = intent.getStringArrayListExtra("com.Miralix.AllSong.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refusedTypes != null) {
                // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg"; the refused list must therefore hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refusedTypes.contains(mimeType)) throw new IOException("Refused content type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown or exceeds the int range, so
            // TOTAL_BYTES is 0 in those cases.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check comes before the write, so a chunk read after a cancel is never
                    // written to disk.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress broadcasts a second
                    long now = SystemClock.elapsedRealtime();
                    // With lastProgressTime at 0, the first chunk normally reports at once; later
                    // ones wait until 500 ms have passed, so a 2 MB download at 1 MB/s sends about
                    // four PROGRESS broadcasts.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = newBroadcast("com.Miralix.AllSong.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.Miralix.AllSong.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.Miralix.AllSong.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progressIntent);
                    }
                }
            } finally {
                // Both streams close even when a read or write fails, before the catch below
                // deletes the part file.
                in.close();
                out.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast(newBroadcast("com.Miralix.AllSong.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            // A failed rename goes through the same catch as network errors, so the part file is
            // removed and ERROR is sent.
            if (!partFile.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
            Intent doneIntent = newBroadcast("com.Miralix.AllSong.FileDownloader.broadcast.DOWNLOADED", intent);
            doneIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY", intent.getBooleanExtra("com.Miralix.AllSong.extra.AUTOPLAY", false));
            doneIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT"));
            broadcast(doneIntent);
        } catch (IOException e) {
            partFile.delete();
            Intent errorIntent = newBroadcast("com.Miralix.AllSong.FileDownloader.broadcast.ERROR", intent);
            errorIntent.putExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(errorIntent);
        } finally {
            // Runs on every path, including the early return after a cancel.
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a CANCEL stamped 1000 stops requests stamped 1000 or earlier, while one stamped
        // 1001 goes ahead.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast about the request, with its FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", request.getStringExtra("com.Miralix.AllSong.extra.FROM_URI"));
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.TO_PATH", request.getStringExtra("com.Miralix.AllSong.extra.TO_PATH"));
        broadcastIntent.putExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.Miralix.AllSong.extra.AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }

    private void broadcast(Intent broadcastIntent) {
        // Sent through LocalBroadcastManager, so only receivers inside this app hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
