package com.torveza.songs.lasthitrs;

/**
 * What Audio535668_PlaylistManager is doing or last did; the names are stored in shared preferences.
 */
enum PlaylistStatus {
    /**
     * The stored value is the constant's name, so renaming a constant makes earlier stored values
     * no longer match.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
