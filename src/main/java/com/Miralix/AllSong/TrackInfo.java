/*
 * The constructor copies four MediaMetadataRetriever keys into plain fields, so TrackInfoTask can
 * release the retriever and still hand the tags to the UI thread.
 */
package com.Miralix.AllSong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, read by TrackInfoTask and AssetInfoTask. A tag the file does not
 * have is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     *
     * @param retriever MediaMetadataRetriever
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // Ogg files mostly carry a DATE comment, which comes out under the date key, such as
            // "2021" or "2021-05-01".
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only a value that starts with four digits gives a year, taken from those digits.
            // 2021-05-01 gives 2021, while a date written as May 2021 leaves year null.
            if (date != null && date.matches("\\d{4}.*"))
                year = date.substring(0, 4);
        }
    }
}
