package com.ixlevan.usarock;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder that hands a bound client its service instance. AudioService and
 * AudioCacheService return one from onBind; the client takes serviceReference.get(), which is
 * null once the service has been collected.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
