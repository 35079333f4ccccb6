package com.mivorio.dev663676.app715551;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** What AudioService and AudioCacheService return from onBind: serviceRef.get() is the bound service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
