/*
 * Wraps a service in a weak reference, so holding the binder does not keep the service alive;
 * get() gives null once the service has been collected.
 */
package com.brameria.laguendangstaruniapopuler;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: it hands the bound activity the service itself.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
