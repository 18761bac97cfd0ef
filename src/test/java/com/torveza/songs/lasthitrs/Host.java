package com.torveza.songs.lasthitrs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: it delivers each service intent that the
 * app starts to the service (creating it when it does not run), lets IntentService workers finish,
 * destroys a service that stopped itself, and binds AudioCacheService.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, as Android keeps one instance per service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * Counts across all services, so each start gets a new id.
     */
    private int startId;

    Host() {
        // Statics outlive a test in Robolectric's sandbox; a new app starts without them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache registry is static and would carry maps over from an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates AudioCacheService and answers a bindService for it with its binder. */
    AudioCacheService bindCacheService() {
        final AudioCacheService service = service(AudioCacheService.class);
        // Makes the app's bindService for this component connect with the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), service.onBind(bindIntent));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands an intent to its service's onStartCommand, as startService would. A service that calls
     * stopSelf() there is destroyed at once, and its queued intents with it.
     */
    void deliver(final Intent intent) throws ClassNotFoundException {
        final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        final Service service = service(type);
        // Clears a stop left by an earlier intent, so only a stop made during this call is read.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        ReflectionHelpers.setField(shadowOf(service), "stopSelfId", -1);
        service.onStartCommand(intent, 0, ++startId);
        // Only a plain stopSelf() leaves the id at -1; stopSelf(startId) is left for run() to
        // handle.
        if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == -1) {
            running.remove(type).destroy();
        }
    }

    /** Runs until no started intent, worker task or main-thread message is left. */
    void run() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric lists a bindService's intent among the started ones.
                if (!intent.filterEquals(bindIntent)) {
                    deliver(intent);
                }
            }
            // Copied to an array because the loop removes entries from the map.
            for (final Map.Entry<Class<?>, ServiceController<? extends Service>> entry : running.entrySet().toArray(new Map.Entry[0])) {
                final Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (worker.getThread().isAlive()) {
                        // Runs the onHandleIntent calls queued on the worker thread.
                        shadowOf(worker).idle();
                    }
                }
                if (shadowOf(service).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    running.remove(entry.getKey());
                    // Destroying may post messages or start services, so one more pass is needed.
                    busy = true;
                }
            }
            // Workers may have posted to the main thread while they ran.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }
}
