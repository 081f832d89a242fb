/*
 * Wraps a service in a Binder for local clients, which cast the binder back and read serviceRef,
 * checking for null because the reference is weak.
 */
package com.normerio.AlanWalkerBestSOng;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind: it hands a bound client the service itself,
 * through a weak reference so that a leaked binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The service; get() can return null once it is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
