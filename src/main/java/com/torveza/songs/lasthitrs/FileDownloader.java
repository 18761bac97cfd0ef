/*
 * Runs file downloads one request at a time on the IntentService worker thread, and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile holds a Wi-Fi lock, announces DOWNLOADING and streams the data through
 * DownloadUtils.download with a ProgressListener that broadcasts PROGRESS. Afterwards one of
 * CANCELLED, DOWNLOADED or ERROR follows. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which sets the shared volatile cancel flags the worker reads. Every outgoing
 * broadcast copies the extras of the request that caused it.
 */
package com.torveza.songs.lasthitrs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads a file to the local filesystem and reports its state
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Uri of the request being handled. The worker thread writes it and onStartCommand reads it on
     * the main thread to match a CANCEL against the current download.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request, or 0 when the request had none. onStartCommand uses it to
     * ignore CANCEL intents older than this download.
     */
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy. onHandleIntent checks it after downloadFile
     * returns, so a cancel outranks a completed download.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download. Its own cancel flag is also set so the running transfer sees the
     * cancel through onProgress.
     */
    volatile ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Receives size and progress callbacks from DownloadUtils.download for one request, and turns
     * them into PROGRESS broadcasts tagged with that request's extras.
     */
    private final class ProgressListener implements DownloadUtils.DownloadListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /*
        Use a large buffer size to allow for progress updates of approximately 5% intervals,
        with a minimum of 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2097152 bytes. For 104857600 bytes this
            // gives 5242880; for 10485760 bytes, 5% is 524288, so 2097152 is used. It is also
            // 2097152 while totalBytes is still 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS broadcast is sent once cancelled. The returned flag tells the caller
            // whether a cancel has been requested.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

    public FileDownloader() {
        // The name is used for the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper and the listener depend on it before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both cancel flags when the service is torn down, so an unfinished transfer is
        // reported as cancelled rather than downloaded.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Downloads the file into the local filesystem.
     * The method is synchronous as it is not called on the UI thread.
     *
     * @param fromUri
     * @param toPath File path of the local destination.
     * @param acceptHeader Value for Accept header.
     * @return the downloaded file, or null on error
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwriteExisting,
                              Intent originalIntent) {
        // Guards direct calls. onHandleIntent already rejects these inputs with an ERROR
        // broadcast.
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);

        if (toFile.isDirectory()) {
            // When the destination is a directory, the file name is derived from the uri. An
            // IllegalArgumentException thrown here is not caught by the IOException handler below.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        //if local file exists then do nothing - success as it was already downloaded.
        if (!overwriteExisting && toFile.exists()) return toFile;

        // Stays null unless the download call is reached. It is set to toFile inside that call's
        // argument list and cleared again if an IOException occurs.
        File downloadedFile = null;

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //note we only stop wi-fi device from powering down - 3G (for example) can still be used by any app
        WifiManager.WifiLock wlock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wlock != null) {
                // Non-reference-counted, so the single release in finally frees the lock however
                // the try block exits.
                wlock.setReferenceCounted(false);
                try
                {
                    wlock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download still goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(ACTION_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras from the request go in first, so the FROM_URI and TO_PATH values put after
            // them take precedence.
            if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            // The absolute path is reported, which includes the name guessed for a directory
            // target.
            downloadingIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadingIntent);

            // Gets a copy of the request intent, so progress broadcasts carry the caller's extras.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

            DownloadUtils.download(fromUri,
                 downloadedFile = toFile,
                 acceptHeader, unacceptableMimeTypes, progressListener);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            downloadedFile = null;
        }
        finally {
            // Checking isHeld avoids releasing a lock whose acquire failed.
            if (wlock != null && wlock.isHeld()) wlock.release();
        }

        return downloadedFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled by onStartCommand(); its queued copy is not a download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // CANCEL intents are queued here too, and are skipped by the check above.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrites by default; an existing file is kept only when the caller passes false.
        boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // No download is attempted; only an ERROR broadcast is sent.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

            // Checked before success, so a cancel raised while downloadFile ran yields CANCELLED
            // even if a file came back. When downloadedFile is null, downloadFile has already
            // broadcast the ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand sees each intent on the main thread before it is queued, which lets a
        // CANCEL reach a download that is already running.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null &&
                intentAction.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampOk = true;
                // A cancel older than the current request is ignored. For example, a cancel
                // stamped 100 against a download stamped 200 is rejected. If either stamp is 0, no
                // check is made.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampOk = false;
                }
                // A CANCEL without a uri stops whatever is running. Otherwise the uri must be
                // non-empty, equal the current one, and pass the timestamp check.
                if (fromUri == null ||
                    fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the current download's uri, not the uri on the CANCEL, which may be
                    // null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Still hands the intent to IntentService, which queues it; onHandleIntent then skips the
        // CANCEL copy.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The incoming action handled by onStartCommand. The five constants after it are the outgoing
     * broadcast actions.
     */
    public static final String ACTION_CANCEL = "com.torveza.songs.lasthitrs.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.torveza.songs.lasthitrs.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.torveza.songs.lasthitrs.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.torveza.songs.lasthitrs.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.torveza.songs.lasthitrs.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_PROGRESS = "com.torveza.songs.lasthitrs.FileDownloader.broadcast.PROGRESS";

    //parameters
    public static final String EXTRA_FROM_URI = "com.torveza.songs.lasthitrs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torveza.songs.lasthitrs.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.torveza.songs.lasthitrs.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torveza.songs.lasthitrs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.torveza.songs.lasthitrs.extra.OVERWRITE";

    //returned values
    public static final String EXTRA_ERROR_MESSAGE = "com.torveza.songs.lasthitrs.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.torveza.songs.lasthitrs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.torveza.songs.lasthitrs.extra.TOTAL_BYTES";

    /**
     * Read from download requests and from CANCEL intents. The two are compared in onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.torveza.songs.lasthitrs.extra.TIMESTAMP";

    /**
     * Like every helper below, this builds a fresh intent, copies the request extras, then adds
     * its own keys, which override any same-named request extras.
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
