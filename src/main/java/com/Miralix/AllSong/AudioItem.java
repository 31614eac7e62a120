/*
 * Fields are parcelled in a fixed order that the Parcel constructor reads back, with the type
 * written as its enum name. Two items count as the same track by uri, title and type; album,
 * artist, year and description play no part, and the shared empty item matches nothing. The checks
 * look at different fields: isRemote tests only the uri's scheme, isAsset only the type, and
 * isCacheable needs a REMOTE type and an http(s) uri.
 */
package com.Miralix.AllSong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset file, a remote file, a live stream, or (before the
 * playlist manager expands it) a remote .m3u playlist. Parcelable, so intents and saved instance
 * state can carry it.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, parsed from the lower-case strings of the Audio5266xx_track_types
     * arrays ("file", "remote", "stream", "playlist").
     */
    public enum TrackType {
        /** A file bundled in the screen's assets folder; the uri is its file name there. */
        FILE,
        /** A remote audio file (http uri) that can be downloaded into the cache. */
        REMOTE,
        /** A live stream (http uri of a Shoutcast stream). */
        STREAM,
        /** A remote .m3u playlist, replaced by its entries when the playlist is expanded. */
        PLAYLIST;

        /** True for live streams. */
        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Returns the type named by a track type string (case ignored); FILE when the string is
         * null or names no type.
         */
        public static TrackType parse(String text) {
            // Example: "Stream" and "STREAM" give STREAM; "radio" and null give FILE, since
            // equalsIgnoreCase is false for null.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(text))
                    return type;
            }
            return FILE;
        }
    }

    /**
     * Its uri, title and description are empty strings; album, artist and year stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String album;
    public String artist;
    public String year;
    /** File name inside the playlist folder for FILE tracks, otherwise an http(s) URL. */
    public String uri;
    public String description;
    public TrackType type;

    /**
     * Album, artist and year are left null; the parcel writes and reads null strings as they are.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // valueOf throws for a name that no constant has; writeToParcel writes type.name(), so the
        // type must be set before an item is parcelled.
        type = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * A shared item with no uri that stands in for "no item"; it is the same as no other item,
     * itself included.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri is an http or https URL. */
    public boolean isRemote() {
        return hasUri() && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a file bundled in the assets (read from the playlist folder). */
    public boolean isAsset() {
        return type == TrackType.FILE;
    }

    /** True for a remote file that may be downloaded into the cache (not a stream or playlist). */
    public boolean isCacheable() {
        // A REMOTE item whose uri is not http(s) is not cacheable.
        return type == TrackType.REMOTE && isRemote();
    }

    /** True when the item has a non-empty uri. */
    public boolean hasUri() {
        return !TextUtils.isEmpty(uri);
    }

    /**
     * True when the other item is the same track: same uri, title and type. An item without a
     * uri (such as {@link #empty()}) is the same as nothing.
     */
    public boolean isSameAs(AudioItem other) {
        // Example: two FILE items with uri "a.ogg" and null titles are the same, since
        // TextUtils.equals accepts two nulls; a different title or type makes them differ, and a
        // null uri in the other item fails uri.equals.
        return (other != null) && hasUri() && uri.equals(other.uri) && TextUtils.equals(title, other.title) && (type == other.type);
    }

    /** Null-safe {@link #isSameAs(AudioItem)}: false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field.
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }
}
