package com.torveza.songs.lasthitrs;

/**
 * What the audio cache knows of one URI: the file it is stored in, its state, the download's
 * progress and whether the file is in the cache.
 */
final class CacheItem {

    /**
     * The order matters: each ordinal indexes R.array.cache_states for the list rows.
     */
    enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as "", not null, so merge can call length() on items built here.
     */
    String fileName = "";
    State state = State.READY;
    int progress;
    boolean inCache;

    /** Stands for a URI that the cache does not track. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
