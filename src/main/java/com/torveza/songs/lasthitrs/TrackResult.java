package com.torveza.songs.lasthitrs;

/**
 * What a TrackLookup read: the track's info, or null when the source has no title, artist or album
 * tag.
 */
final class TrackResult {

    final TrackInfo track;

    /**
     * A null track is a successful lookup of an untagged source, not an error.
     */
    TrackResult(final TrackInfo track) {
        this.track = track;
    }
}
