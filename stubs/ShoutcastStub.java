/*
 * ShoutcastStub: a stand-in for a Shoutcast (v1) server, for development and tests of AllSong's
 * live-stream, remote-file and playlist tracks. It is not part of the app and not a real server.
 *
 * Run from the project root (Java 17, no build needed):
 *     java stubs/ShoutcastStub.java [port]          (default port 8765)
 * It serves on this machine, from the audio files and playlists in stubs/media/ (another folder
 * with -Dshoutcast.media=DIR):
 *     /stream        an endless live stream: the .ogg files (or, if there are none, the .mp3 files)
 *                    of stubs/media/ played in name order and looped, at the pace they play, with
 *                    the ICY headers icy-name, icy-genre, icy-br and, when the client sends
 *                    "Icy-MetaData: 1", icy-metaint with StreamTitle blocks;
 *     /7.html        the Shoutcast v1 status page
 *                    "<html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>":
 *                    connected /stream clients, 1 when there is audio to play (else 0), most
 *                    clients at once, the listener limit, distinct client addresses, the current
 *                    song's kbit/s and its title ("ARTIST - TITLE" from its tags, else its file
 *                    name). The station plays on a clock, listeners or not, like a radio;
 *     /media/<file>  the files of stubs/media/ (.ogg audio/ogg, .mp3 audio/mpeg, .m3u
 *                    audio/x-mpegurl), with byte ranges.
 * On an emulator or device, make the port reachable as localhost with: adb reverse tcp:8765 tcp:8765
 * Tests start it in-process with ShoutcastStub.start(port) and end it with stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastStub {
    /** Configuration: what the station calls itself, and how many listeners it takes. */
    static final String STATION_NAME = "AllSong Test Radio";
    static final String GENRE = "Test";
    static final int MAX_LISTENERS = 32;
    /** Stream bytes between two ICY metadata blocks. */
    static final int META_INTERVAL = 16000;
    /** Seconds of audio a new listener gets at once, so playback starts quickly. */
    static final double BURST_SECONDS = 2;
    /** Pace for a file whose length in time can't be read (not Ogg Vorbis/Opus), in kbit/s. */
    static final int DEFAULT_KBPS = 128;

    /** One audio file of the station's rotation. */
    private static final class Song {
        String title;
        byte[] data;
        double seconds;

        int kbps() {
            return (int)Math.round(data.length * 8 / seconds / 1000);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final File media;
    private final List<Song> songs = new ArrayList<>();
    private final String streamType;
    private final long startMillis = System.currentTimeMillis();
    /** Connected /stream clients per address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    private ShoutcastStub(int port, File media) throws IOException {
        this.media = media;
        File[] files = media.listFiles();
        List<File> ogg = new ArrayList<>();
        List<File> mp3 = new ArrayList<>();
        for (File file : files != null ? files : new File[0]) {
            if (file.getName().endsWith(".ogg"))
                ogg.add(file);
            else if (file.getName().endsWith(".mp3"))
                mp3.add(file);
        }
        // One format per stream: a player can't switch codecs inside it.
        List<File> rotation = ogg.isEmpty() ? mp3 : ogg;
        rotation.sort(null);
        for (File file : rotation) {
            Song song = new Song();
            song.data = Files.readAllBytes(file.toPath());
            song.title = oggTitle(song.data);
            if (song.title == null)
                song.title = file.getName().substring(0, file.getName().lastIndexOf('.'));
            song.seconds = oggSeconds(song.data);
            if (song.seconds <= 0)
                song.seconds = song.data.length * 8.0 / (DEFAULT_KBPS * 1000);
            songs.add(song);
        }
        streamType = ogg.isEmpty() ? "audio/mpeg" : "audio/ogg";

        server = HttpServer.create(new InetSocketAddress(port), 0);
        // Each listener holds a thread for as long as it listens; daemon threads end with the JVM.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ShoutcastStub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::statusPage);
        server.createContext("/media/", this::mediaFile);
        server.start();
    }

    /**
     * Starts the stand-in on this machine.
     *
     * @param port the port, 0 for any free one (see getPort)
     * @return the running stand-in
     */
    public static ShoutcastStub start(int port) throws IOException {
        return new ShoutcastStub(port, new File(System.getProperty("shoutcast.media", "stubs/media")));
    }

    /** @return the port it serves on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops serving and drops every listener. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ShoutcastStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Shoutcast stand-in on http://localhost:" + stub.getPort() + "/ (/stream, /7.html, /media/) with "
                + stub.songs.size() + " songs from " + stub.media.getAbsolutePath());
    }

    /** @return the index of the song the station plays now */
    private int currentSong() {
        double total = 0;
        for (Song song : songs)
            total += song.seconds;
        double at = (System.currentTimeMillis() - startMillis) / 1000.0 % total;
        int index = 0;
        while (at >= songs.get(index).seconds && index < songs.size() - 1)
            at -= songs.get(index++).seconds;
        return index;
    }

    private void statusPage(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            Song song = songs.isEmpty() ? null : songs.get(currentSong());
            body = "<html><body>" + currentListeners + "," + (song != null ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listeners.size() + "," + (song != null ? song.kbps() : 0) + ","
                    + (song != null ? song.title : "") + "</body></html>";
        }
        send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        int index;
        synchronized (this) {
            if (songs.isEmpty() || currentListeners >= MAX_LISTENERS) {
                index = -1;
            } else {
                index = currentSong();
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                listeners.merge(address, 1, Integer::sum);
            }
        }
        if (index < 0) {
            send(exchange, 503, "text/plain", (songs.isEmpty() ? "No source" : "Server full").getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean withMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", streamType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("icy-name", STATION_NAME);
        exchange.getResponseHeaders().set("icy-genre", GENRE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(songs.get(index).kbps()));
        if (withMetadata)
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            long started = System.currentTimeMillis();
            double secondsSent = 0;
            int untilMeta = META_INTERVAL;
            // Each song starts at its beginning, so an Ogg listener always gets its headers.
            for (;; index = (index + 1) % songs.size()) {
                Song song = songs.get(index);
                for (int offset = 0; offset < song.data.length; ) {
                    int count = Math.min(Math.min(1024, song.data.length - offset), withMetadata ? untilMeta : Integer.MAX_VALUE);
                    out.write(song.data, offset, count);
                    offset += count;
                    untilMeta -= count;
                    if (withMetadata && untilMeta == 0) {
                        out.write(metadataBlock(song.title));
                        untilMeta = META_INTERVAL;
                    }
                    out.flush();
                    // Keep pace with playback, BURST_SECONDS ahead.
                    secondsSent += count * song.seconds / song.data.length;
                    long wait = started + (long)((secondsSent - BURST_SECONDS) * 1000) - System.currentTimeMillis();
                    if (wait > 0)
                        Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the stand-in stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
                if (listeners.merge(address, -1, Integer::sum) == 0)
                    listeners.remove(address);
            }
        }
    }

    private void mediaFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(media, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Players ask for byte ranges, e.g. "bytes=1000-" or "bytes=1000-1999", to seek.
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            int from = bounds[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
            int to = bounds[0].isEmpty() || bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            if (from >= data.length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            send(exchange, 206, type, part);
            return;
        }
        send(exchange, 200, type, data);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An ICY metadata block: a length byte (in 16-byte units), then StreamTitle padded with zeros. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min((text.length + 15) / 16, 255);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte)units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    /** @return the play time of an Ogg Vorbis or Opus file: last granule position / sample rate; -1 if unknown */
    private static double oggSeconds(byte[] data) {
        // The Vorbis identification header holds the sample rate 12 bytes in; Opus always counts at 48 kHz.
        int vorbis = indexOf(data, "\u0001vorbis");
        long rate = vorbis >= 0 ? le(data, vorbis + 12, 4) : indexOf(data, "OpusHead") >= 0 ? 48000 : 0;
        for (int i = data.length - 27; i >= 0 && rate > 0; i--) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S')
                return le(data, i + 6, 8) / (double)rate;
        }
        return -1;
    }

    /** @return "ARTIST - TITLE", or TITLE, from an Ogg file's comment header; null if it has none */
    private static String oggTitle(byte[] data) {
        int vorbis = indexOf(data, "\u0003vorbis");
        int opus = indexOf(data, "OpusTags");
        int at = vorbis >= 0 ? vorbis + 7 : opus >= 0 ? opus + 8 : -1;
        if (at < 0)
            return null;
        try {
            at += 4 + (int)le(data, at, 4); // vendor string
            long count = le(data, at, 4);
            at += 4;
            String title = null;
            String artist = null;
            for (long i = 0; i < count; i++) {
                int length = (int)le(data, at, 4);
                String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
                at += 4 + length;
                String key = comment.substring(0, Math.max(0, comment.indexOf('='))).toUpperCase();
                if (key.equals("TITLE"))
                    title = comment.substring(key.length() + 1);
                else if (key.equals("ARTIST"))
                    artist = comment.substring(key.length() + 1);
            }
            return title == null ? null : artist == null ? title : artist + " - " + title;
        } catch (RuntimeException e) {
            // A comment header split across pages; the file name will do.
            return null;
        }
    }

    /** @return where text (as Latin-1 bytes) first occurs in data, -1 if nowhere */
    private static int indexOf(byte[] data, String text) {
        byte[] pattern = text.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    /** @return the little-endian number of the given byte count at offset */
    private static long le(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--)
            value = value << 8 | (data[offset + i] & 0xff);
        return value;
    }
}
