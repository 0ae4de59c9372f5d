package com.belmeno.new12;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return; it hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
