package com.torveza.songs.lasthitrs;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the live one: SET_DOWNLOADED
 * marks KEY as in the cache with PATH's file, and saves the map under AUDIO_CACHE_FILENAME.
 * Broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(final Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.torveza.songs.lasthitrs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String cacheFile = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.KEY");
        final String path = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.PATH");
        if (cacheFile == null || cacheFile.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        try {
            // A registered map is changed in place so its holder sees the change. Otherwise the
            // map is read from the file, or starts empty when there is no file.
            AudioCacheMap map = AudioCacheService.getCache(cacheFile);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, cacheFile);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            // Only the file's name is kept. getFilePath puts it back in the cache folder.
            map.setFileName(key, new File(path).getName());
            map.setInCache(key, true);
            // Status goes last, so its listener sees the name and inCache already set.
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.save(this, cacheFile);
            broadcast("SAVED", intent);
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
