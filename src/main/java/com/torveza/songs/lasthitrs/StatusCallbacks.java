package com.torveza.songs.lasthitrs;

/**
 * Implemented by the audio cache, whose items tell a StatusListener when their state changes.
 */
interface StatusCallbacks {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.State state);
    }
}
