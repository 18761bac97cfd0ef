package com.torveza.songs.lasthitrs;

/**
 * One track of a playlist.
 */
final class AudioItem {

    /** The URI that the track is played or downloaded from. */
    final String file;
    /**
     * Shown in the list row and as the info dialog's title. The description goes in the dialog's
     * text.
     */
    final String title;
    final String description;
    /** The track's MIME type. */
    final String type;

    AudioItem(final String file, final String title, final String description, final String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
