/*
 * getService returns the very object given to the constructor, so a client in the same process can
 * call the service directly.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
