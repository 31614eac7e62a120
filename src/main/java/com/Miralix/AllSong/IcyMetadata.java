/*
 * Turns the text of a Shoutcast v1 status page into listener counts, stream status, bitrate and
 * the current song title. parse strips the HTML tags, splits the body into seven fields and
 * returns a new object, or null when the body does not have that shape. empty() always returns one
 * shared instance whose numbers are all zero and whose title is "".
 */
package com.Miralix.AllSong;

/**
 * The status of a Shoutcast stream, as its status page "7.html" gives it (see StreamCheckTask).
 * The shared empty() instance stands for "no stream details"; the screens test for it by
 * reference.
 */
final class IcyMetadata {
    /**
     * Built once with every count at its default of zero and a title of "", so reading its fields
     * never needs a null check.
     */
    private static final IcyMetadata EMPTY = new IcyMetadata();

    /** Listeners connected now. */
    int currentListeners;
    /** 0 when the stream's source is offline; any other value means online. */
    int streamStatus;
    /** Most listeners at one time. */
    int peakListeners;
    /** Listener limit of the server. */
    int maxListeners;
    /** Listeners counted once per address. */
    int uniqueListeners;
    /** Stream bitrate in kbit/s. */
    int bitrate;
    /**
     * Starts as "" and parse only assigns it a trimmed string, so getSongTitle never returns null.
     */
    private String songTitle = "";

    /**
     * @return the shared instance that stands for "no stream details"
     */
    static IcyMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the title of the song playing now, "" when there is none; never null
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a Shoutcast v1 status page. Its body is "current,status,peak,max,unique,bitrate,
     * songtitle", for example {@code <html><body>2,1,3,32,2,128,Artist - Song</body></html>}; the
     * song title may itself hold commas.
     *
     * @param page the page as received
     * @return the status, or null when the page is not a status page
     */
    static IcyMetadata parse(String page) {
        // Removing every <...> tag and trimming leaves the bare body; a split limit of 7 stops
        // after the sixth comma, so "2,1,3,32,2,128,A, B" gives "128" in values[5] and the whole
        // title "A, B" in values[6].
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the body is not the seven-field list, so no object is made.
        if (values.length < 7)
            return null;
        IcyMetadata metadata = new IcyMetadata();
        // Each number is trimmed so " 2" parses; any field that is not an integer, an empty one
        // included, makes the whole page count as not a status page.
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.streamStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6].trim();
        return metadata;
    }
}
