package com.Miralix.AllSong;

/**
 * Marks a service that supplies the screens' track lists with cached audio files
 * ({@link AudioCacheService}). The screens only hold a reference of this type; they call the
 * service's own methods.
 */
public interface PlaylistSource {
}
