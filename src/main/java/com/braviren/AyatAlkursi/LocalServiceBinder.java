/*
 * A client in the same process casts the binder it gets on binding and calls getService to reach
 * the service object directly.
 */
package com.braviren.AyatAlkursi;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands back the service that made it.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
