package com.mivorio.dev614087.app1008759;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process. The reference does not keep the service
 * alive, so get() can yield null once it is gone.
 */
class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
