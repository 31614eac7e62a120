/*
 * A one-value enum, so every player request yields STREAM.
 */
package com.Miralix.AllSong;

/**
 * Kind of player the screens ask for. AudioService streams every track through MediaPlayer, so
 * STREAM is the only kind.
 */
public enum PlayerType {
    STREAM
}
