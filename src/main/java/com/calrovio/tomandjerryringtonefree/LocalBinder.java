/*
 * Wraps a service instance in a Binder: the service can return it from onBind, and a client in the
 * same process casts it back and calls getService.
 */
package com.calrovio.tomandjerryringtonefree;

import android.os.Binder;

/**
 * Handed to clients bound in the same process, so that they can call the service directly.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
