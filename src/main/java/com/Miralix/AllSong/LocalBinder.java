/*
 * Hands a service object to clients bound in the same process; get() on serviceReference returns
 * null once the service has been collected.
 */
package com.Miralix.AllSong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients in the same
 * process get the service itself through serviceReference. The reference is weak so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
