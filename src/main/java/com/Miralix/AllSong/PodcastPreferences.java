/*
 * Answers which player the screens use; the private constructor keeps the class static-only, and
 * every context gets the STREAM player.
 */
package com.Miralix.AllSong;

import android.content.Context;

/**
 * Player settings read by the screens on every start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Returns the player the screens use. There is one player, so this is always
     * {@link PlayerType#STREAM}.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
