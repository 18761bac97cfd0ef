/*
 * Reads the title, artist and album tags with MediaMetadataRetriever on a new thread named
 * TrackLookup and hands the outcome to the main thread through a main-looper handler. start() sets
 * the data source, extracts the three tags and releases the retriever in a finally block; each
 * runtime failure it catches posts one error answer. cancel() only sets a flag that answer's
 * posted runnable checks, so the worker thread still runs to its end.
 */
package com.torveza.songs.lasthitrs;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's tags off the main thread, from a file path or an http(s) URI, and answers its
 * listener on the main thread.
 */
final class TrackLookup {

    interface TrackListener {
        void onTrackResult(TrackResult result);

        /** code -1: the source can't be set; -3: reading it failed; -2: the lookup was cancelled. */
        void onTrackError(String message, int code);
    }

    private final String source;
    private final TrackListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    TrackLookup(final String source, final TrackListener listener) {
        this.source = source;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    void start() {
        new Thread("TrackLookup") {
            @Override
            public void run() {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    try {
                        // http and https sources use the overload that takes a header map, here
                        // empty; anything else is treated as a local path.
                        if (source.startsWith("http://") || source.startsWith("https://")) {
                            retriever.setDataSource(source, new HashMap<String, String>());
                        } else {
                            retriever.setDataSource(source);
                        }
                    } catch (final RuntimeException e) {
                        answer(null, e.getMessage(), -1);
                        return;
                    }
                    try {
                        final String name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        // A track with none of the three tags yields a result whose track is null,
                        // not an error.
                        final boolean tagged = name != null || artist != null || album != null;
                        answer(new TrackResult(tagged ? new TrackInfo(name, artist, album) : null), null, 0);
                    } catch (final RuntimeException e) {
                        answer(null, e.getMessage(), -3);
                    }
                } finally {
                    try {
                        // A failure to release is only printed, so it can't replace the answer
                        // already posted.
                        retriever.release();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void answer(final TrackResult result, final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read on the main thread when the answer runs, so a cancel that lands
                // after the worker finished but before this runs still turns a success into code
                // -2.
                if (cancelled) {
                    listener.onTrackError("cancelled", -2);
                } else if (result != null) {
                    listener.onTrackResult(result);
                } else {
                    listener.onTrackError(message, code);
                }
            }
        });
    }
}
