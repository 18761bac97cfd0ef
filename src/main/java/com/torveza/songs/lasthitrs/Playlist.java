/*
 * Holds an immutable playlist and the two ways of producing one. PlaylistExpander gathers items
 * from parallel string arrays, and build() snapshots them. PlaylistStore copies a playlist's
 * fields for write(), or fills them from a private file in load(), after which new Playlist(store)
 * snapshots the result. Both helpers keep a volatile state that another thread can set to a
 * cancelled value, and their item loops check it before each item. The file layout is an int
 * marker, a long timestamp, six strings, an item count and four strings per item, and load must
 * read them in the same order that write writes them.
 */
package com.torveza.songs.lasthitrs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. It is made by PlaylistExpander from string arrays, or from a file read by
 * PlaylistStore.
 */
final class Playlist {

    final String id;
    final String name;
    final String source;
    final String mode;
    final String options;
    final String extras;
    final List<AudioItem> items;

    private Playlist(final String id, final String name, final String source, final String mode,
                     final String options, final String extras, final List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.mode = mode;
        this.options = options;
        this.extras = extras;
        // Copies into a read-only list, so later changes to the expander's or store's list never
        // reach a built playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Takes what the store loaded.
     */
    Playlist(final PlaylistStore store) {
        this(store.id, store.name, store.source, store.mode, store.options, store.extras, store.items);
    }

    /**
     * Reads and writes a playlist file. One file holds a header, the time it was written, the
     * playlist's fields and its items.
     */
    static final class PlaylistStore {

        enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        private static final int MAGIC = 0x504c5331; // "PLS1"

        volatile StoreState state = StoreState.IDLE;
        /** When the playlist was written, in milliseconds since the epoch. */
        long timestamp;
        private String id = "";
        private String name = "";
        private String source = "";
        private String mode = "";
        private String options = "";
        private String extras = "";
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistStore() {
        }

        PlaylistStore(final Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.source = playlist.source;
            this.mode = playlist.mode;
            this.options = playlist.options;
            this.extras = playlist.extras;
            this.items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads fileName from the app's private files; a missing file throws FileNotFoundException.
         */
        void load(final Context context, final String fileName) throws IOException {
            // Overwrites any earlier state, including CANCELLED, so only a cancel set after this
            // point stops the load.
            state = StoreState.LOADING;
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + fileName);
                }
                // The timestamp sits right after the 4-byte marker, at byte offset 4.
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                source = in.readUTF();
                mode = in.readUTF();
                options = in.readUTF();
                extras = in.readUTF();
                items.clear();
                // A cancel stops the loop with only part of the items read and leaves state
                // CANCELLED rather than LOADED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = StoreState.LOADED;
                }
            } catch (final IOException e) {
                // Marks the failure, such as an end of file or a wrong marker, and still rethrows
                // so the caller sees it; the stream is closed either way.
                state = StoreState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist that this store holds and stamps it with the current time.
         */
        void write(final DataOutputStream out) throws IOException {
            // The stamp is taken anew on each write; flushing and closing out is left to the
            // caller.
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            writeString(out, source);
            writeString(out, mode);
            writeString(out, options);
            writeString(out, extras);
            out.writeInt(items.size());
            for (final AudioItem item : items) {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.type);
            }
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            // writeUTF throws on null, so a null field is written as an empty string and reads
            // back as one.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and types.
     */
    static final class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String name;
        String source = "";
        String mode = "";
        String options = "";
        String extras = "";
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one item for each index of the arrays, and stops once cancel() was called.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // Only the first call moves PENDING to RUNNING; a later call after DONE appends more
            // items and stays DONE, and a call after cancel() adds nothing.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Uses the shortest array, so lengths 5, 5, 4 and 5 give 4 items and the fifth file,
            // title and type are ignored.
            final int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return this;
        }

        Playlist build() {
            // Each call snapshots the items gathered so far.
            return new Playlist(id, name, source, mode, options, extras, items);
        }
    }
}
