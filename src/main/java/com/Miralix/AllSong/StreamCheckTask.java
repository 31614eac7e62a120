/*
 * Makes one HTTP GET of the status page in doInBackground and reports in onPostExecute through the
 * listener. doInBackground writes the asked URL and a failure code into fields, and onPostExecute
 * reads them back. An instance therefore serves one lookup.
 */
package com.Miralix.AllSong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live Shoutcast stream (listeners, bitrate, song title...) from the
 * server's status page, which sits beside the stream: for http://host:port/any/path it is
 * http://host:port/7.html. Execute it with the stream URL.
 * <p>
 * The listener is called on the UI thread. When the status could not be read,
 * onErrorMessage(url, code) comes first, with the stream URL that was asked, so the screen can
 * remember it and not ask again; then onLoaded(null). The codes are:
 * <ul>
 * <li>-1: the page could not be fetched (bad URL, no connection, time-out, read error);</li>
 * <li>-3: the server answered, but not with a status page (for example a v1 server that sent the
 * stream itself);</li>
 * <li>an HTTP status code, such as 404, when the server refused the page.</li>
 * </ul>
 */
final class StreamCheckTask extends AsyncLoader<String, IcyMetadata> {
    /**
     * Receives the result of a StreamCheckTask.
     */
    interface LoadListener {
        /**
         * Called when the lookup has finished.
         *
         * @param m the stream status, or null when it could not be read
         */
        void onLoaded(IcyMetadata m);

        /**
         * Called before onLoaded(null) when the status could not be read.
         *
         * @param url the stream URL that was asked
         * @param code -1, -3 or an HTTP status code (see StreamCheckTask)
         */
        default void onErrorMessage(String url, int code) {
        }
    }

    /** A status page is about a hundred bytes; an answer that fills this is something else. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final LoadListener listener;
    /**
     * Copied from the first argument so that onPostExecute can give the asked URL to
     * onErrorMessage.
     */
    private String url;
    /**
     * Stays 0 after a success. Each path that returns null sets it first.
     */
    private int errorCode;

    /**
     * CTor
     *
     * @param listener receives the result
     */
    StreamCheckTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected IcyMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Only scheme, host and port are kept, and the path becomes /7.html. A stream URL
            // without a port gives getPort -1, which the URL constructor takes as the scheme's
            // default port, so the page is asked of the same server.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            // Shoutcast v1 servers send the status page only to browsers; anyone else gets the
            // stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AllSong");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request. Any answer but 200, such as 404, is passed on
            // unchanged as the error code.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = responseCode;
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            // Reads until the buffer is full or the input ends. length stays below the buffer size
            // inside the loop, so read is always asked for at least one byte and returns a
            // positive count, or -1 at the end.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0)
                length += count;
            // A body that fills all MAX_PAGE_BYTES is refused without parsing: 8192 bytes read
            // gives null and code -3. A 120-byte body is decoded as UTF-8 and parsed, and a null
            // from parse also gives -3.
            IcyMetadata metadata = length < buffer.length ? IcyMetadata.parse(new String(buffer, 0, length, "UTF-8")) : null;
            if (metadata == null)
                errorCode = -3;
            return metadata;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            // Disconnecting on every path, including after an error code or an exception, releases
            // the connection even when the server was sending an endless stream.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(IcyMetadata metadata) {
        // errorCode is passed on only when there is no result, so its value after a success is
        // never used.
        if (metadata == null)
            listener.onErrorMessage(url, errorCode);
        listener.onLoaded(metadata);
    }
}
