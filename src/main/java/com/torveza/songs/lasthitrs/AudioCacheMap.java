/*
 * Keeps the audio cache's state per URI in a map guarded by the object's own lock; entries are
 * created on first write, and reads of unknown URIs get fresh empty items. It picks unique file
 * names in a lasthitrs folder under the public Music directory, merges another map in while
 * deleting files that no cached item keeps, and saves or loads itself in a binary form: a magic
 * int, a count, then per item the URI, file name, state name, progress and in-cache flag.
 * Listeners are read from volatile fields and called after the lock is released.
 */
package com.torveza.songs.lasthitrs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's items by URI. Cached files are kept in one folder of the device's public Music
 * folder; the map is saved to and loaded from the app's private files.
 */
final class AudioCacheMap {

    /**
     * Told of each file that merge deleted, with whether File.delete succeeded; files already gone
     * are not reported.
     */
    interface RemovalListener {
        void onRemoved(String fromUri, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load rejects a file whose first int differs.
     */
    private static final int MAGIC = 0x41434d31; // "ACM1"

    /**
     * Volatile because setStatus and merge read them without holding the lock.
     */
    volatile RemovalListener removalListener;
    volatile StatusCallbacks.StatusListener statusListener;
    /**
     * Guarded by this map's lock; load alone fills a new map before returning it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(final RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    synchronized boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * An unknown URI yields a new empty item that is not stored, so reading never adds an entry
     * and changes to the returned item do not reach the map; its state is READY and inCache false.
     */
    synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Caller holds the lock; the first write for a URI creates its entry, so the setters work on
     * unknown URIs.
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The state is written under the lock, but the listener is called after it is released, so the
     * listener runs without this map's lock held.
     */
    void setStatus(final String fromUri, final CacheItem.State state) {
        synchronized (this) {
            item(fromUri).state = state;
        }
        final StatusCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    synchronized void setProgress(final String fromUri, final int progress) {
        item(fromUri).progress = progress;
    }

    synchronized void setInCache(final String fromUri, final boolean inCache) {
        item(fromUri).inCache = inCache;
    }

    synchronized void setFileName(final String fromUri, final String fileName) {
        item(fromUri).fileName = fileName;
    }

    synchronized boolean isInCache(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.inCache;
    }

    /**
     * Returns an empty string when the URI is unknown or has no file name; otherwise the name is
     * joined to getDirectory.
     */
    synchronized String getFilePath(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Only builds the path; nothing here creates the folder.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "lasthitrs").getPath();
    }

    /**
     * A name in the cache's folder, made from the URI's own file name, that no other item uses and
     * no file holds.
     */
    synchronized String createFileName(final String fromUri) {
        // For a URI whose last segment is song.mp3, the stem is song and the extension .mp3; when
        // song.mp3 is taken the loop tries song-1.mp3, then song-2.mp3, and so on.
        String base = Uri.parse(fromUri).getLastPathSegment();
        if (base == null || base.length() == 0) {
            base = "audio";
        }
        final int dot = base.lastIndexOf('.');
        // A dot at index 0, as in .ogg, does not count as an extension, so the whole name is the
        // stem and the tries are .ogg-1, .ogg-2.
        final String stem = dot > 0 ? base.substring(0, dot) : base;
        final String extension = dot > 0 ? base.substring(dot) : "";
        String name = base;
        for (int n = 1; isTaken(fromUri, name); n++) {
            name = stem + "-" + n + extension;
        }
        return name;
    }

    /**
     * Called under createFileName's lock. A name held by this same URI does not count, but an
     * existing file of that name in the folder always does.
     */
    private boolean isTaken(final String fromUri, final String fileName) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Takes other's items into this map. Where both hold a URI, the item that is in the cache wins,
     * else other's. A cached file that no item keeps any more is deleted and reported to
     * removalListener.
     */
    void merge(final AudioCacheMap other) {
        final Map<String, String> dropped = new HashMap<>();
        synchronized (this) {
            synchronized (other) {
                for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    final CacheItem mine = items.get(entry.getKey());
                    final CacheItem theirs = entry.getValue();
                    // Mine is kept only when it is cached and theirs is not; in every other case
                    // theirs replaces it, even over a cached item of mine.
                    final boolean keepMine = mine != null && mine.inCache && !theirs.inCache;
                    final CacheItem loser = keepMine ? theirs : mine;
                    if (!keepMine) {
                        items.put(entry.getKey(), theirs);
                    }
                    // The losing item's file is marked for deletion only if it was cached and
                    // named: mine cached as a.mp3 and theirs cached as b.mp3 marks a.mp3.
                    if (loser != null && loser.inCache && loser.fileName.length() > 0) {
                        dropped.put(entry.getKey(), loser.fileName);
                    }
                }
                // Unmarks a file that a cached item of the merged map still names, so a file the
                // winner shares is not deleted.
                for (final CacheItem item : items.values()) {
                    if (item.inCache) {
                        dropped.values().remove(item.fileName);
                    }
                }
            }
        }
        // Files are deleted after both locks are released; a marked file that no longer exists is
        // skipped without telling the listener.
        for (final Map.Entry<String, String> entry : dropped.entrySet()) {
            final File file = new File(getDirectory(), entry.getValue());
            final RemovalListener listener = removalListener;
            if (file.exists()) {
                final boolean deleted = file.delete();
                if (listener != null) {
                    listener.onRemoved(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * The new map has no listeners. A missing file surfaces as the FileNotFoundException from
     * openFileInput, and a truncated one as an IOException from the reads.
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an audio cache file: " + fileName);
            }
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String fromUri = in.readUTF();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for a name not in CacheItem.State, which
                // the catch below turns into an IOException, so renaming a state makes older files
                // unreadable.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.inCache = in.readBoolean();
                map.items.put(fromUri, item);
            }
        } catch (final IllegalArgumentException e) {
            throw new IOException("Unknown cache item state in " + fileName, e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * States are written by name, the form load reads back; a null file name is written as an
     * empty string because writeUTF cannot take null, and MODE_PRIVATE overwrites any earlier file
     * of that name.
     */
    synchronized void save(final Context context, final String fileName) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(items.size());
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName == null ? "" : item.fileName);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.inCache);
            }
        } finally {
            out.close();
        }
    }
}
