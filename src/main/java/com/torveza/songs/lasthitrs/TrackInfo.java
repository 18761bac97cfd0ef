package com.torveza.songs.lasthitrs;

/**
 * A track's tags: its name (the title tag), artist and album.
 */
final class TrackInfo {

    final String name;
    final String artist;
    final String album;

    /**
     * Any field may be null when the source lacks that tag. TrackLookup makes one only when at
     * least one tag is present.
     */
    TrackInfo(final String name, final String artist, final String album) {
        this.name = name;
        this.artist = artist;
        this.album = album;
    }
}
