/*
 * Keeps one current AudioCacheMap of downloaded audio, named by currentKey, and drives separate
 * loader, saver, updater and downloader services by starting them with intents and hearing their
 * results on the in-process local broadcast bus. Results are folded into the map and into the
 * in-flight bookkeeping (pendingDownloads, activeDownloads, loadingFile, pendingSaveFile,
 * queuedLoadFile), and most are re-sent as AudioCache broadcasts for the UI. A static registry
 * lets maps outlive the service and be switched or merged by file name. The service runs in the
 * foreground while downloads it started are counted, and saves the map under currentKey when that
 * count reaches zero if anything changed since the last confirmed save. Receivers are registered
 * in onCreate and removed in onDestroy, which also saves.
 */
package com.torveza.songs.lasthitrs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusCallbacks {
    /**
     * Shared by every instance and created lazily on the first registerCache call; it maps cache
     * file names to maps so that loader results and switchCache can find a map again by name.
     * ConcurrentHashMap rejects null keys and values, which registerCache guards against by
     * ignoring empty names and turning a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * URIs whose download is under way; kept null rather than empty when nothing is pending, so
     * every removal site resets it to null once the last URI leaves and isPending checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download(). Each finishing result for a current or pending
     * URI decrements it; at zero or below it is clamped to zero, the map is saved if changed and
     * the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of the file a save is in flight for, or empty. saveCache refuses a second save of the
     * same name, and loadCache queues a load of it until the saver answers.
     */
    private String pendingSaveFile;
    /**
     * Wall-clock millis of the last confirmed save. Both this and lastChangeTime start at zero, so
     * nothing counts as changed until the first change is stamped.
     */
    private long lastSaveTime;
    /**
     * Bumped by every status change through statusBroadcaster, by merges and by adopted loads;
     * compared with lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File whose load is in flight, or empty. A second loadCache for the same name is ignored
     * until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for it clears this.
     */
    private String loadingFile;
    /**
     * A load requested while the same file was being saved; any saver result for that file replays
     * it through loadCache and clears it.
     */
    private String queuedLoadFile = "";
    /**
     * Name under which the current map is saved and loaded; empty until switchCache sets it.
     * download() stamps it into each request so downloader results can be matched to this cache.
     */
    String currentKey = "";
    /**
     * Set in onCreate; all receivers listen on it and every AudioCache broadcast goes out through
     * it, so nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service adopts, so a map's removal of an entry becomes a DELETED
     * broadcast with the URI and path, or an ERROR broadcast carrying the localized failure text.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Reads the flag markNotFound stores in this service's private preferences under the key
     * formed by "notfound_" plus the file name; an empty name gives false without touching the
     * preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets that flag with apply(), which updates the in-memory preferences at once and writes to
     * disk in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The current map, created with removalListener at construction. switchCache and merging
     * loader results replace it, and onDestroy sets it to null, which is why the public accessors
     * below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);
    /**
     * The receiver fields are non-null exactly while registered; onCreate registers only null ones
     * and onDestroy unregisters and nulls them, so each is registered at most once per instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusCallbacks.StatusListener statusListener;
    /**
     * Attached as statusListener to each adopted map: a status change stamps lastChangeTime for
     * saveIfChanged, goes out as a STATUS_CHANGE broadcast carrying the state's enum name and the
     * URI, and is forwarded to statusListener when one is set.
     */
    private StatusCallbacks.StatusListener statusBroadcaster = new StatusCallbacks.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent message = new Intent();
            message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.STATUS_CHANGE");
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra("com.torveza.songs.lasthitrs.extra.STATUS", status.name());
            message.putExtra("com.torveza.songs.lasthitrs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(message);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Stores the map under the name, or removes the entry when map is null; null or empty names
     * are ignored. The registry is created on first use even when the call is a removal.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (map != null) {
                cacheRegistry.put(name, map);
            } else {
                cacheRegistry.remove(name);
            }
        }
    }

    /**
     * Null for a null or empty name or before anything was registered; otherwise whatever the
     * registry holds for the name, which may also be null.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(name);
        }
        return null;
    }

    /**
     * Worked example: a change stamped at 1000 ms after a save confirmed at 900 ms gives true; a
     * later save confirmed at 1200 ms makes it false until the next change is stamped.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles AudioCacheLoader results. A LOADED result flagged MERGE_AND_DELETE folds a map
     * loaded from another file into the current one and deletes that file; a plain LOADED for
     * currentKey adopts the loaded map. Failures are reported only for the file in loadingFile,
     * and a missing merge source is recorded with markNotFound.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging currentKey into itself is skipped, and a merge only happens when
                        // a map is registered under the loaded file's name.
                        if (!fileName.equals(currentKey)) {
                            AudioCacheMap map = AudioCacheService.getCache(fileName);
                            if (map != null) {
                                map.removalListener = removalListener;
                                map.statusListener = statusBroadcaster;
                                // The current map is merged into the loaded one, which then
                                // becomes cacheMap; the identity check avoids merging a map into
                                // itself.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registering under currentKey makes the merged map the one a
                                // later save or switchCache finds under that name; with an empty
                                // currentKey registerCache does nothing.
                                registerCache(currentKey, cacheMap);
                                // The merged source file in app-private storage is deleted in the
                                // background with its result ignored, the name is flagged for
                                // isNotFound, and its registry entry is dropped so the merged map
                                // is not found under the old name.
                                File cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // nothing to do once the merged file is gone
                                        }
                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        // Only a real merge is stamped as a change and announced; a merge result
                        // for currentKey itself or for a name with no registered map is dropped
                        // without a broadcast.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentKey)) {
                        // switchCache with save true finds the map registered under this name and
                        // merges the previous map into it (or creates and loads a fresh one if
                        // none is registered), then the load is announced and the wait ends.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedLoadFile))
                            queuedLoadFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                    // Another file's map stays registered under its name for switchCache; only
                    // the wait on it ends, so that file can be loaded again.
                    else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the file being loaded is reported and cleared; a cancel for any other name
                // is ignored.
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                // A missing merge source is only flagged; for a normal load of loadingFile a
                // generic ERROR goes out and the wait ends.
                if (intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge failures are neither flagged nor reported; a normal load failure is
                // handled like a missing file.
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                if (!intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the file in pendingSaveFile. Every outcome
     * clears pendingSaveFile and replays a load queued during the save; only SAVED advances
     * lastSaveTime, so after a cancel or an error hasChangedSinceSave stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // Stamping the save time here makes hasChangedSinceSave false until the next
                    // status change, merge or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent message = new Intent();
                    message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.torveza.songs.lasthitrs.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(message);
                    // pendingSaveFile is cleared before the queued load is replayed, because
                    // loadCache would otherwise queue the same file again instead of starting the
                    // loader.
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        // Cleared even when loadCache ignored the request because that file is
                        // already loading.
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the download URI in KEY. The updater is started
     * by FileDownloaderReceiver for downloads stamped with a cache other than currentKey; SAVED
     * fires any autoplay intent and announces DOWNLOADED, and all three outcomes release the URI's
     * slot if it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torveza.songs.lasthitrs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.PATH");
                    // start autoplay if requested
                    boolean autoplay = intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY", false);
                    // A PendingIntent cancelled by its creator throws CanceledException on send;
                    // it is swallowed so the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still in pendingDownloads decrements the counter, and it is
                    // removed first, so a second result for the same URI does not count twice.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        --activeDownloads;
                        // Clamped at zero; reaching it means no counted download is left, so the
                        // map is saved if it changed and stopForeground(true) removes the progress
                        // notification along with the foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A result for a URI this service is not tracking is still announced, so
                        // listeners hear about files recorded in other caches.
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own; it only releases the URI's
                // slot as above.
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled the same way as a cancelled one, without any
                // broadcast.
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader results. A result is current when its AUDIO_CACHE_FILENAME equals
     * currentKey; otherwise it changes the current map only if that map already tracks the URI.
     * DOWNLOADED results stamped with another cache are also passed to AudioCacheUpdater so that
     * cache records the file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentKey at request time, so a switchCache between request and
            // result makes the result non-current; e.g. a request stamped "a" answered after
            // switching to "b" is not current.
            boolean current = audioCacheFile != null && audioCacheFile.equals(currentKey);
            if ("com.torveza.songs.lasthitrs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI");
                // Marks the URI DOWNLOADING, adds it to pendingDownloads (the ArraySet keeps it
                // once if download() already added it) and forwards the target path as an
                // AudioCache DOWNLOADING broadcast.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    String filePath = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent message = new Intent();
                    message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.DOWNLOADING");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.torveza.songs.lasthitrs.extra.FROM_URI", fromUri);
                    message.putExtra("com.torveza.songs.lasthitrs.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(message);
                }
            }
            if ("com.torveza.songs.lasthitrs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.TO_PATH");
                        // The in-cache flag is set before the DOWNLOADED status, so anything
                        // reacting to the status change finds the entry already marked as cached.
                        cacheMap.setInCache(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        // start autoplay if requested
                        boolean autoplay = intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // active is read before the URI leaves pendingDownloads, since isPending
                        // would be false afterwards and the counter would never come down.
                        boolean active = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (active) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a result stamped with another cache file, whether or not the current map
                    // also tracks the URI, AudioCacheUpdater is started in the foreground with the
                    // original extras plus the cache name, key and path; its outcome arrives at
                    // AudioCacheUpdaterReceiver. Nothing is started if any of the three is empty.
                    if (!current) {
                        String filePath = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.TO_PATH");
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.torveza.songs.lasthitrs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.torveza.songs.lasthitrs.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("com.torveza.songs.lasthitrs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.torveza.songs.lasthitrs.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows the file name after the last '/' (or the last '\\' when there is no '/');
                // e.g. a path ending in music/track.mp3 shows track.mp3. The byte totals become
                // the progress maximum and value.
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    long bytesRead = intent.getLongExtra("com.torveza.songs.lasthitrs.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = intent.getLongExtra("com.torveza.songs.lasthitrs.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.TO_PATH");
                    String name = "";
                    if (filePath != null) {
                        name = filePath;
                        int slash = name.lastIndexOf('/');
                        if (slash < 0)
                            slash = name.lastIndexOf('\\');
                        if (slash >= 0)
                            name = name.substring(slash + 1);
                    }
                    final Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)bytesTotal, (int)bytesRead, false).build();
                    // Uses the same id as startForeground in download(), so progress replaces the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.torveza.songs.lasthitrs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Any tracked URI is marked CANCELLED, but the counter only moves for a current or
                // pending one.
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.torveza.songs.lasthitrs.FileDownloader.broadcast.ERROR".equals(action)) {
                // A downloader message goes out in the FILE extra of an AudioCache ERROR
                // broadcast; without one, broadcastError sends an empty FILE.
                String fromUri = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.torveza.songs.lasthitrs.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(error);
                        }
                        else
                            broadcastError();
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clients get a ServiceBinder wrapping this instance and call the public methods directly;
     * returning true from onUnbind makes the system call onRebind on later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the low-importance channel that getNotificationBuilder posts to on Android O and
     * later (hidden on the lock screen, with no badge, lights or vibration), then registers the
     * four receivers. Registering the saver and loader receivers also resets pendingSaveFile and
     * loadingFile to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is the shared placeholder map; it is replaced so that this service's status
        // listener is never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(removalListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.torveza.songs.lasthitrs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torveza.songs.lasthitrs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torveza.songs.lasthitrs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torveza.songs.lasthitrs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torveza.songs.lasthitrs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            pendingSaveFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.torveza.songs.lasthitrs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torveza.songs.lasthitrs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentKey when no
     * FILENAME is given, and ONLY_IF_CHANGED skips a save when nothing changed since the last
     * confirmed one. START_NOT_STICKY keeps the system from restarting the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.torveza.songs.lasthitrs.AudioCache.action.START")) {
            // starting the service is all this action does
        }
        else if (action.equals("com.torveza.songs.lasthitrs.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                if (currentKey != null && currentKey.length() > 0)
                    cacheFile = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(cacheFile);
            }
        }
        else if (action.equals("com.torveza.songs.lasthitrs.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0) {
                if (currentKey != null && currentKey.length() > 0)
                    cacheFile = currentKey;
            }
            loadCache(cacheFile);
        }
        else if (action.equals("com.torveza.songs.lasthitrs.AudioCache.action.SET_ITEM")) {
            // not handled here
        }
        else if (action.equals("com.torveza.songs.lasthitrs.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.torveza.songs.lasthitrs.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no late result touches the map. saveIfChanged then
     * hands the map to AudioCacheSaver, whose result this instance no longer hears;
     * pendingSaveFile was reset just above, so that save is not refused as a duplicate. Listeners
     * are detached before cacheMap is dropped, and a map that saveCache registered stays in the
     * static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null; // don't listen anymore
            cacheMap.removalListener = null; // don't listen anymore
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * This and the next two setters forward to the current map and are ignored once onDestroy has
     * cleared it; what gets broadcast is decided by the map's statusListener.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public void setItemState(String fromUri, CacheItem.State status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null)
            cacheMap.setInCache(fromUri, flag);
    }

    /**
     * Built once and reused, so download() and progress updates change the text and progress of
     * the same builder; ongoing and alert-once keep the notification from being dismissed and from
     * alerting on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; the ArraySet keeps each URI once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and whenever nothing is pending.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Each AudioCache broadcast carries CATEGORY_DEFAULT, so a listener's filter must list that
     * category for the intent to match.
     */
    void broadcastDownloaded(String fromUri, String filePath) {
        Intent message = new Intent();
        message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.torveza.songs.lasthitrs.extra.FROM_URI", fromUri);
        message.putExtra("com.torveza.songs.lasthitrs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(message);
    }

    void broadcastLoaded(String fileName) {
        Intent message = new Intent();
        message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.torveza.songs.lasthitrs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Puts the given value under FILENAME; every caller here passes a cache file name.
     */
    void broadcastCancelled(String fromUri) {
        Intent message = new Intent();
        message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.torveza.songs.lasthitrs.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(message);
    }

    void broadcastDeleted(String fromUri, String filePath) {
        Intent message = new Intent();
        message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.torveza.songs.lasthitrs.extra.FROM_URI", fromUri);
        message.putExtra("com.torveza.songs.lasthitrs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sends an empty FILE, unlike the downloader path that puts its message in FILE and
     * broadcastErrorMessage, which sends the URI in FILE and the text in ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.torveza.songs.lasthitrs.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    void broadcastErrorMessage(String from, String msg) {
        Intent error = new Intent();
        error.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.torveza.songs.lasthitrs.extra.ERROR_MESSAGE", msg);
        error.putExtra("com.torveza.songs.lasthitrs.extra.FILE", from);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (status
     * READY, ALREADY_IN_CACHE broadcast), or when a download was started. It returns false when
     * there is no map, the URI is null or empty, or there is no connectivity.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cache entry whose file has vanished falls through to a fresh download instead of
            // being reported as cached.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                final File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    Intent message = new Intent();
                    message.setAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.torveza.songs.lasthitrs.extra.FROM_URI", fromUri);
                    message.putExtra("com.torveza.songs.lasthitrs.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(message);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                final String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.torveza.songs.lasthitrs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.torveza.songs.lasthitrs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Every started download re-posts the same notification id, so concurrent
                // downloads share one notification.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter and foreground start only here, since only a downloader's result for
                // this URI brings the counter back down.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download without overwrite or autoplay.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /* return caching status */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    /* return true if the current cache map tracks this URI */
    public boolean isTracked(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        return false;
    }

    /* return true if URI is in audio cache */
    public boolean isInCache(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isInCache(fromUri);
        return false;
    }

    /* return local file path for cached audio */
    public String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    /**
     * Needs a map, a non-empty URI and connectivity, and returns false without them or when the
     * URI is not in cache. A missing file is unflagged at once; an existing file is deleted in the
     * background, and the flag, READY status and DELETED broadcast follow only on success. True
     * means handled or started, not that the file is gone.
     */
    public boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.isInCache(fromUri)) {
                    final String filePath = cacheMap.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        final File file = new File(filePath);
                        if (!file.exists()) {
                            cacheMap.setInCache(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.State.READY);
                            return true;
                        }
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setInCache(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    // On failure the entry keeps its in-cache flag and only an
                                    // ERROR with the localized text is sent.
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                        return true;
                    }
                    else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes newKey current. A name with no registered map gets a fresh empty map, registered and
     * filled by an asynchronous load; the LOADED result for it calls back here and finds whatever
     * map is registered by then. An existing map gets this service's listeners and, when save is
     * true, absorbs the previous map through merge.
     */
    void switchCache(String newKey, boolean save) {
        AudioCacheMap newMap = AudioCacheService.getCache(newKey);
        if (newMap == null) {
            // create a new one and load it
            cacheMap = new AudioCacheMap(removalListener);
            cacheMap.statusListener = statusBroadcaster;
            AudioCacheService.registerCache(newKey, cacheMap);
            // If newKey is being saved right now, loadCache only queues this load until the saver
            // answers.
            loadCache(newKey);
        }
        else {
            // switch and merge with current
            newMap.removalListener = removalListener;
            newMap.statusListener = statusBroadcaster;
            if (save && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentKey = newKey;
    }

    /**
     * Null or empty names are ignored; otherwise AudioCacheLoader is started with the name and
     * loadingFile records it.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A second request for the file already loading is ignored until its result clears
            // loadingFile, and a load of the file being saved waits for the saver's result.
            if (fileName.equals(pendingSaveFile)) {
                queuedLoadFile = fileName;
            }
            else if (!fileName.equals(loadingFile)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.torveza.songs.lasthitrs.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                // queued load completed
                if (fileName.equals(queuedLoadFile))
                    queuedLoadFile = "";
            }
        }
    }

    /**
     * Saves the current map under the given name.
     */
    void saveCache(String fileName) {
        saveCache(fileName, cacheMap);
    }

    /**
     * Refuses a null or empty name, a null map, or the name already being saved. The map is
     * registered under the name before the saver starts, because the saver is given only the name;
     * the saver is started as a foreground service.
     */
    private void saveCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveFile)) {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, map);
            saveIntent.putExtra("com.torveza.songs.lasthitrs.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Saves under currentKey only when a change was stamped after the last confirmed save; with an
     * empty currentKey saveCache ignores the call.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentKey, cacheMap);
        }
    }
}
