/*
 * Wraps a service in a Binder so that a client in the same process gets that same object back from
 * getService.
 */
package com.zenleren.hamza_namira_song_2020;

import android.os.Binder;

/**
 * The binder that a service returns from onBind. The client runs in the same process and gets the
 * service itself from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return this.service;
    }
}
