/*
 * An Otto Bus whose post, when called on the main thread, delivers at once; from any other thread
 * it queues the post on a main-looper Handler and returns without waiting.
 */
package com.dorravex.bosch.tdl.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Otto EventBus that always posts events on the main thread.
 */
public class MainThreadBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(() -> MainThreadBus.super.post(event));
        }
    }
}
