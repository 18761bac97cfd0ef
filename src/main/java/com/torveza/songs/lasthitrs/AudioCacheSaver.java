package com.torveza.songs.lasthitrs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's private files.
 * Broadcasts SAVED, ERROR or CANCELLED with the request's FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null or unregistered name gives a null map, which is reported as ERROR.
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Cancel is checked before writing, so a cancelled save leaves the old file as it was.
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        if (map == null) {
            broadcast("ERROR", intent);
            return;
        }
        try {
            map.save(this, fileName);
            broadcast("SAVED", intent);
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
