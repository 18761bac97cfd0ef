package com.torveza.songs.lasthitrs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The pattern that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share with
 * FileDownloader: the work runs in onHandleIntent, and an action CANCEL is handled in
 * onStartCommand. Results go out as local broadcasts named after the service. One started with
 * startForegroundService shows a notification on the "audio_cache" channel while it works.
 */
abstract class AudioCacheWorker extends IntentService {

    static final String EXTRA_FILENAME = "com.torveza.songs.lasthitrs.extra.FILENAME";

    private final String prefix;
    private final boolean foreground;
    /**
     * Set on the main thread in onStartCommand and read by handle on the worker thread.
     */
    volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    AudioCacheWorker(final String name, final boolean foreground) {
        super(name);
        this.prefix = "com.torveza.songs.lasthitrs." + name;
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (foreground) {
            final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_cache_notification))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setShowWhen(false)
                    .build();
            // The notification id comes from a resource id.
            startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The flag is set before the intent is queued, so running work sees it at its next check.
        if (intent != null && (prefix + ".action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        }
        // Super still queues the CANCEL intent, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        // A CANCEL was handled by onStartCommand; it reaches the queue only behind the work.
        if (intent != null && !(prefix + ".action.CANCEL").equals(intent.getAction())) {
            handle(intent);
        }
    }

    abstract void handle(Intent intent);

    /**
     * Sends prefix.broadcast.result with the request's extras.
     */
    void broadcast(final String result, final Intent request) {
        // For example, AudioCacheSaver with "SAVED" sends
        // com.torveza.songs.lasthitrs.AudioCacheSaver.broadcast.SAVED.
        final Intent intent = new Intent(prefix + ".broadcast." + result);
        // Filters that list CATEGORY_DEFAULT, like the activity's, match this.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }
}
