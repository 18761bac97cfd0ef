package com.torveza.songs.lasthitrs;

/**
 * The player's side of the playlist manager. The player itself is not part of this code: these
 * hooks only keep the playlist that they are handed.
 */
final class AudioService {

    /**
     * volatile, so a playlist handed over on one thread is seen on others.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        AudioService.playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        AudioService.playlist = expanded;
    }
}
