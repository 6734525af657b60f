package com.draderen.onedirectiondailyoffical;

import android.os.Binder;

/**
 * Hands a bound client the service itself; it works only within the service's process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
