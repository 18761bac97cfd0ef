package com.torveza.songs.lasthitrs;

/**
 * Takes the track info that a lookup found, or null when it found none.
 */
interface InfoCallback {
    void onInfo(TrackInfo track);
}
