package com.torveza.songs.lasthitrs;

import android.os.Binder;

/**
 * The binder of a local service: it hands the bound client the service itself.
 */
final class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * Works only for clients in the service's own process, since they get the object itself.
     */
    T getService() {
        return service;
    }
}
