/*
 * Wraps a service so that a client bound in the same process can reach its object.
 */
package com.weldania.lgucirebonanofln;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: it hands the service itself to the bound client. */
public class ServiceBinder<T> extends Binder
{
    /**
     * Weak, so the binder does not keep the service alive; get() then returns null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
