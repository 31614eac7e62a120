package com.Miralix.AllSong;

/**
 * The state of a playlist manager's last job. The managers store it by {@link #name()} in their
 * shared preferences and in broadcast extras, and the screens read it back with valueOf, so the
 * constant names must not change.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    /** A saved playlist is being read. */
    LOADING,
    /** A saved playlist was read and is young enough. */
    FRESH,
    /** A saved playlist was read but is older than the allowed age. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** Reading the saved playlist failed. */
    ERROR_LOADING,
    /** Reading was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being built from the track arrays. */
    EXPANDING,
    /** The playlist was built from the track arrays. */
    EXPANDED,
    /** Building the playlist failed. */
    ERROR_EXPANDING,
    /** Building the playlist was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being written to its file. */
    SAVING,
    /** The playlist was written to its file. */
    SAVED,
    /** Writing the playlist failed. */
    ERROR_SAVING
}
