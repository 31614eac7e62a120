/*
 * Holds the track list of one screen and moves a current index through it. Playlist keeps the
 * AudioItem list, the current index and a shuffle order made on demand; next, previous and shuffle
 * change them, and positionOf and indexAt translate between track indices and positions in play
 * order. PlaylistExpander builds a Playlist from parallel string arrays, fetching .m3u files over
 * HTTP for "playlist" entries, and can be stopped from another thread through volatile flags.
 * PlaylistLoader writes a Playlist as JSON to a file in private storage and reads it back,
 * reporting progress and cancellation through its volatile state.
 */
package com.Miralix.AllSong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * A screen's track list: its items, the current track, and how playback moves through them
 * (shuffle and repeat modes). Built by {@link PlaylistExpander}, saved and read back by
 * {@link PlaylistLoader}.
 */
public class Playlist {
    /** Order in which next and previous move through the tracks. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** What happens at the end of a track and at the end of the list. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** When "playlist" entries are expanded: by the playlist manager, without asking the user. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the player moves on: the user asked for it, or the current track finished. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The expander's prefix, e.g. "Audio526649/playlist_967578_739462_526649". */
    public String id;
    public String title;
    /** Assets folder of the FILE tracks: the id up to its first '/'. */
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String category;
    /** Milliseconds into each track at which playback starts. */
    public int startAudioOffset;
    /** The track arrays this list was built from, before "playlist" entries were expanded. */
    public String[] sourceFiles;
    public String[] sourceTitles;
    public String[] sourceDescriptions;
    public String[] sourceTypes;
    /**
     * next and previous read this through positionOf and indexAt; switching to SHUFFLE needs no
     * other call, because the shuffled order is made on first use.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Shown by the track list; the screens copy it from the audio service. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Package-visible so the expander and loader below fill it directly; the shuffle order is
     * remade only when its length no longer matches this list's size.
     */
    final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex only stores -1 or a valid index, and next and
     * previous set it from indexAt.
     */
    private int currentIndex = -1;
    /** Track indices in shuffled order. */
    private int[] shuffleOrder;

    /**
     * Nothing needs preparing before lists are compared: matches and isSamePlaylist work on the
     * lists alone. Kept for the screens that call it before comparing.
     */
    public static void prepare() {
    }

    /**
     * True when a track type in the types array is "playlist" with a file in the files array,
     * so the list has to be built by the playlist manager (which fetches the .m3u files).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the string arrays are read; no network work happens here, so it can run on the main
        // thread before choosing how to build.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only indices present in both arrays are checked, and an entry with an empty file name
        // does not count because there is nothing to fetch.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the index current; an index outside the list leaves no current item. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Index of the first item that is the same track, -1 when none is. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** Index of the first item with this uri, -1 when none has it. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items for which hasUri is false are skipped before their uri is compared.
            if (items.get(i).hasUri() && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The uri of the item at the index, or null for an index outside the list. */
    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order (the shuffled order in SHUFFLE mode). A track that
     * COMPLETED stays current with ONE_TRACK repeat; at the end of the list it wraps around with
     * ALL_TRACKS repeat or a MANUAL move, and otherwise stays where it is.
     *
     * @return false when there is no next track (empty list, or the list COMPLETED without
     * ALL_TRACKS repeat); the current index is then unchanged
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeat only keeps a track that finished on its own; a MANUAL next still moves
        // on, and with no current track the list starts normally below.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1))
            return true;
        // With no current track positionOf returns -1, so position 0 picks the first track in play
        // order. Example: 3 tracks, SEQUENTIAL, current 2 gives position 3, past the end;
        // COMPLETED with OFF returns false and keeps index 2, while MANUAL or ALL_TRACKS wraps to
        // track 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS))
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        // From no current track the position is -2, which wraps too, so previous then starts at
        // the last track in play order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = indexAt(position);
    }

    /** Makes a new shuffled play order with the current track first. */
    public void shuffle() {
        int count = items.size();
        // The array is reused when the size is unchanged and replaced otherwise.
        if ((shuffleOrder == null) || (shuffleOrder.length != count))
            shuffleOrder = new int[count];
        for (int i = 0; i < count; i++)
            shuffleOrder[i] = i;
        Random random = new Random();
        // Fisher–Yates shuffle: each i from the end swaps with a random j in 0..i, giving every
        // order the same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = swap;
        }
        // Moves the current track to position 0 so it keeps its place and next goes on to position
        // 1; example: order [2,0,1] with current 0 becomes [0,2,1]. With no current track (-1)
        // nothing matches and the order stays as shuffled.
        for (int i = 0; i < count; i++) {
            if (shuffleOrder[i] == currentIndex) {
                shuffleOrder[i] = shuffleOrder[0];
                shuffleOrder[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * True when the other list is this very object, so it shares this list's shuffle order and
     * current index; another copy of the same playlist has an order of its own.
     */
    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /** True when the other list has the same id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A list with a null id never matches, not even another list with a null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * True when the object is a list equal to this one: same id, same current index and the same
     * tracks in the same order.
     */
    public boolean matches(Object object) {
        if (object == this)
            return true;
        if (!(object instanceof Playlist))
            return false;
        Playlist other = (Playlist) object;
        // Cheap checks come first: id, current index and size, then the items pairwise with
        // isSameAs; shuffle order, modes and metadata are not compared.
        if (!isSamePlaylist(other) || (currentIndex != other.currentIndex) || (items.size() != other.items.size()))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** Position of the index in play order; -1 for no current track. */
    private int positionOf(int index) {
        // Outside SHUFFLE play order is track order, so index and position are the same number.
        if (index == -1 || shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        // shuffleOrder() may make a new order here when the list size has changed since the last
        // one.
        int[] order = shuffleOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        // Reached only when the index is missing from the order; next then starts at position 0
        // and previous at the last position.
        return -1;
    }

    /** Track index at a position in play order. */
    private int indexAt(int position) {
        // In SHUFFLE the order comes through shuffleOrder(), so it exists and matches the list
        // size before it is indexed.
        return (shuffleMode != ShuffleMode.SHUFFLE) ? position : shuffleOrder()[position];
    }

    /** The shuffled play order, made anew when there is none for the list's current size. */
    private int[] shuffleOrder() {
        // The only test is the length, so a list whose size is unchanged keeps its old order.
        if ((shuffleOrder == null) || (shuffleOrder.length != items.size()))
            shuffle();
        return shuffleOrder;
    }

    /**
     * Builds a playlist from parallel track arrays (files, titles, descriptions, types).
     * <p>
     * The screens use the {@link #PlaylistExpander(Context)} side: they set {@link #prefix} and
     * the modes, add their resource arrays when the list needs no expanding, and build at once.
     * The playlist managers use the {@link #PlaylistExpander(String, String)} side on their worker
     * thread: they copy the seed's metadata, add the resource arrays, and build; build then
     * fetches every "playlist" entry's .m3u over HTTP and puts its entries in its place, checking
     * for {@link #cancel()} between entries.
     */
    public static class PlaylistExpander {
        /** Id of the built list; its part before the first '/' is the assets folder. */
        public String prefix;
        /** Class name of the screen the list belongs to. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;
        public String artwork;
        public String author;
        public String category;
        public int startAudioOffset;
        /** The track arrays so far; addTracks appends to them. */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] types;

        private final String id;
        private final String title;
        /**
         * volatile so a cancel or status check made on the main thread and the flags set by build
         * on the worker thread are seen by each other.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** For a screen: the list's id comes from {@link #prefix}. */
        public PlaylistExpander(Context context) {
            // The context is not used; id and title stay null, so build takes the id from prefix
            // and leaves the title null.
            this(null, null);
        }

        /** For a playlist manager: the expanded list keeps the seed's id and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Appends four parallel arrays to the track arrays. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // append keeps the existing array when the new one is null and takes the new one as it
            // is when none existed, so files ["a"] then ["b","c"] gives ["a","b","c"].
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.types = append(this.types, types);
            return this;
        }

        /**
         * Builds the playlist, expanding "playlist" entries from their .m3u files. Must not run
         * on the main thread when there are such entries.
         *
         * @return the playlist, or null when cancelled or a .m3u file could not be read
         */
        public Playlist build() {
            // started is set first, so isPending turns false as soon as build is entered.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                // An id given to the constructor wins over prefix; folder is the text before the
                // first '/', so the id in the id field's example gives "Audio526649", and an id
                // without '/' is its own folder.
                playlist.id = (id != null) ? id : prefix;
                if (playlist.id != null) {
                    int slash = playlist.id.indexOf('/');
                    playlist.folder = (slash >= 0) ? playlist.id.substring(0, slash) : playlist.id;
                }
                playlist.title = title;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.category = category;
                playlist.startAudioOffset = startAudioOffset;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The unexpanded arrays are stored as they are, so a saved list still records
                // which entries were "playlist" entries.
                playlist.sourceFiles = files;
                playlist.sourceTitles = titles;
                playlist.sourceDescriptions = descriptions;
                playlist.sourceTypes = types;
                // Only files sets the count; at returns null for a missing title, description or
                // type, so the other arrays may be shorter.
                int count = (files != null) ? files.length : 0;
                for (int i = 0; i < count; i++) {
                    // Checked before each entry; readM3u also checks between lines, so a cancel
                    // during a long .m3u read stops it early.
                    if (cancelled)
                        return null;
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    // A "playlist" entry is replaced by the entries of its .m3u file, which all
                    // take this entry's description; its own title is not used.
                    if (type == AudioItem.TrackType.PLAYLIST)
                        readM3u(files[i], at(descriptions, i), playlist.items);
                    else
                        playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
                // A cancel during the last fetch still yields null, since readM3u then returns
                // early and leaves the list partly filled.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every path, cancel and exceptions included, so isRunning never stays
                // true after build ends.
                running = false;
            }
        }

        /** True until build has started. */
        public boolean isPending() {
            // Also false once cancelled, even if build never ran.
            return !started && !cancelled;
        }

        /** True while build runs. */
        public boolean isRunning() {
            return running;
        }

        /** Asks a running build to stop; it then returns null. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Fetches an .m3u file and adds its entries: an entry after "#EXTINF:-1,Title" is a live
         * stream, any other a remote file. The title comes from #EXTINF after the comma, else
         * from the file name.
         */
        private void readM3u(String m3uUrl, String description, ArrayList<AudioItem> items) throws IOException {
            URL url = new URL(m3uUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Each limit is 15 seconds: one for connecting, one for each wait for data while
            // reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the whole build through the IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + m3uUrl);
                // The file is always read as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String extinf = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    // On cancel the entries read so far stay in items; build then returns null.
                    if (cancelled)
                        return;
                    line = line.trim();
                    // Only the latest #EXTINF counts, and it is cleared after the entry it
                    // describes, so an entry without one gets its title from the file name and
                    // counts as REMOTE.
                    if (line.startsWith("#EXTINF:")) {
                        extinf = line.substring(8);
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // A relative line is resolved against the .m3u file's own URL, so
                        // "song.mp3" points into the same folder as the list.
                        String entryUri = new URL(url, line).toString();
                        String entryTitle = null;
                        boolean stream = false;
                        if (extinf != null) {
                            int comma = extinf.indexOf(',');
                            // "#EXTINF:-1,Radio One" gives a STREAM titled "Radio One";
                            // "#EXTINF:215,Artist - Song" gives a REMOTE track, since only a
                            // duration of exactly -1 marks a stream.
                            stream = (comma >= 0 ? extinf.substring(0, comma) : extinf).trim().equals("-1");
                            if (comma >= 0)
                                entryTitle = extinf.substring(comma + 1).trim();
                        }
                        // An empty or missing title falls back to the text after the last '/',
                        // e.g. "track01.mp3" for "music/track01.mp3"; with no '/' lastIndexOf is
                        // -1 and the whole line is used.
                        if ((entryTitle == null) || (entryTitle.length() == 0))
                            entryTitle = line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(entryUri, entryTitle, description, stream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        extinf = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns one of the inputs itself when the other is null, so no copy is made then.
         */
        private static String[] append(String[] first, String[] second) {
            if (first == null)
                return second;
            if (second == null)
                return first;
            String[] both = new String[first.length + second.length];
            System.arraycopy(first, 0, both, 0, first.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }

        /**
         * null for a missing array or an index past its end, which lets build accept parallel
         * arrays of different lengths.
         */
        private static String at(String[] array, int index) {
            return (array != null) && (index < array.length) ? array[index] : null;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. A playlist
     * manager sets {@link #state} to CANCELLED from the main thread; reading and writing check for
     * it as they go.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile because the main thread sets CANCELLED while a worker thread reads or writes
         * the file.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was written (epoch milliseconds). */
        public long timestampMillis;
        /**
         * Set by the writing constructor, or by read once the whole file has parsed.
         */
        private Playlist playlist;

        /** For reading a playlist. */
        public PlaylistLoader() {
        }

        /** For writing the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and the playlist in it. A file that is not a playlist leaves the loader
         * FAILED; a cancel leaves it CANCELLED.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void read(Context context, String file) throws FileNotFoundException, IOException {
            // The file is read fully into memory before parsing; a cancel between buffer reads
            // returns with nothing parsed and playlist unchanged.
            state = LoaderState.READING;
            InputStream in = context.openFileInput(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Optional fields fall back to null, or 0 for startAudioOffset; shuffleMode,
                // repeatMode, items, each item's type and timestamp are required, and a missing
                // one (JSONException) or an unknown enum name (IllegalArgumentException) ends as
                // FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist pl = new Playlist();
                pl.id = json.optString("id", null);
                pl.title = json.optString("title", null);
                pl.folder = json.optString("folder", null);
                pl.description = json.optString("description", null);
                pl.artwork = json.optString("artwork", null);
                pl.author = json.optString("author", null);
                pl.category = json.optString("category", null);
                pl.startAudioOffset = json.optInt("startAudioOffset");
                pl.sourceFiles = toArray(json.optJSONArray("sourceFiles"));
                pl.sourceTitles = toArray(json.optJSONArray("sourceTitles"));
                pl.sourceDescriptions = toArray(json.optJSONArray("sourceDescriptions"));
                pl.sourceTypes = toArray(json.optJSONArray("sourceTypes"));
                pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (state == LoaderState.CANCELLED)
                        return;
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    pl.items.add(item);
                }
                // setCurrentIndex turns a saved index that is out of range for the items read into
                // -1.
                pl.setCurrentIndex(json.optInt("currentIndex", -1));
                timestampMillis = json.getLong("timestamp");
                // The list is kept even when a cancel arrived after the last item; only state
                // shows the cancel.
                playlist = pl;
                // A cancel is never overwritten by DONE or FAILED, so isCancelled stays true.
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
            }
        }

        /** The playlist read by {@link #read(Context, String)}, or null when none was read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         *
         * @throws IOException when writing fails or is cancelled (nothing is written then)
         */
        public void write(Context context, String file) throws IOException {
            // The whole JSON is built in memory before the file is opened, so a cancel or JSON
            // error leaves any earlier file untouched.
            state = LoaderState.WRITING;
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                // The write time is stored here and read back into timestampMillis.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("startAudioOffset", playlist.startAudioOffset);
                // org.json drops a key whose value is null, so null arrays and strings are simply
                // absent and read back as null through the opt calls.
                json.put("sourceFiles", toJson(playlist.sourceFiles));
                json.put("sourceTitles", toJson(playlist.sourceTitles));
                json.put("sourceDescriptions", toJson(playlist.sourceDescriptions));
                json.put("sourceTypes", toJson(playlist.sourceTypes));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // May be -1; read turns any invalid value into -1 again.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    if (state == LoaderState.CANCELLED)
                        throw new InterruptedIOException("Writing " + file + " was cancelled");
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                data = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // Last cancel check before writing; MODE_PRIVATE replaces any earlier file, and a
            // cancel after this point only keeps the state from becoming DONE.
            if (state == LoaderState.CANCELLED)
                throw new InterruptedIOException("Writing " + file + " was cancelled");
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /**
         * null for a missing array, so read keeps absent source arrays null.
         */
        private static String[] toArray(JSONArray array) throws JSONException {
            if (array == null)
                return null;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = array.getString(i);
            return strings;
        }

        private static JSONArray toJson(String[] strings) {
            if (strings == null)
                return null;
            JSONArray array = new JSONArray();
            for (String s : strings)
                array.put(s);
            return array;
        }
    }
}
