/*
 * Deletes a file on a background thread and reports the outcome to a callback on the main thread.
 * All instances share one single-thread executor, so deletions run one at a time in submission
 * order, and each result is posted through a main-looper handler.
 */
package com.torveza.songs.lasthitrs;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether it did.
 */
final class FileDeleteTask {

    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final DeleteCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // File.delete returns false for a missing file as well as for a failed delete.
                final boolean success = new File(path).delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(success);
                    }
                });
            }
        });
    }
}
