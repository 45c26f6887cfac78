/*
 * Lets a client reach the bound service through serviceRef without the binder keeping it alive;
 * get() returns null once the service is collected.
 */
package com.obdeno.badbunny.ozuna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: a weak reference back to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
