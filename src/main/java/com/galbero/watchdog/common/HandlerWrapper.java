/*
 * Handler that holds its owner only through a weak reference, so queued messages do not keep the
 * owner alive. getOwnerInstance returns null once the owner has been collected.
 */
package com.galbero.watchdog.common;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class HandlerWrapper<T> extends Handler {
    private final WeakReference<T> mOwnerInstanceRef;

    public HandlerWrapper(T clazz) {
        this(clazz, Looper.myLooper());
    }

    public HandlerWrapper(T clazz, Looper looper) {
        super(looper);
        mOwnerInstanceRef = new WeakReference<>(clazz);
    }

    public T getOwnerInstance() {
        return mOwnerInstanceRef.get();
    }
}
