package com.torveza.songs.lasthitrs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map saved under FILENAME and registers it with AudioCacheService under that
 * name. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // With no file name, nothing is read and ERROR is sent.
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Cancel is checked after the read, so a cancelled load never registers its map.
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCache(fileName, map);
            broadcast("LOADED", intent);
        } catch (final FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
