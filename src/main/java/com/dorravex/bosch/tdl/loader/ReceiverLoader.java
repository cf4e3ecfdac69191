package com.dorravex.bosch.tdl.loader;

import android.content.Context;
import android.content.IntentFilter;

import com.dorravex.bosch.tdl.receiver.CallbackReceiver;
import com.dorravex.bosch.tdl.util.LogUtils;

/**
 * Loader that registers a CallbackReceiver for the "update_data" action and delivers results
 * through b.
 */
abstract class ReceiverLoader<T> extends b.l.b.a_2<T> {
    private static final String TAG = "b";
    private CallbackReceiver receiver;

    ReceiverLoader(Context context) {
        super(context);
    }

    @Override
    public void b(T data) {
        // When i() is true the data is dropped.
        if (i()) {
            return;
        }

        // Results are passed on only while j() is true.
        if (j()) {
            super.b(data);
        }
    }

    @Override
    protected void o() {
        p();

        // Clearing the field lets the next p() build and register a new receiver.
        if (receiver != null) {
            receiver = null;
        }
    }

    @Override
    protected void p() {
        f();

        // register once for "update_data" broadcasts
        if (receiver == null) {
            // The receiver is created once and kept in the field, so repeated p() calls register
            // only one.
            receiver = new CallbackReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("update_data");
            b.m.a.a_2.a(g()).a(receiver, filter);
        }
    }

    @Override
    protected void q() {
        c();
    }

    /**
     * Subclasses call this first, so every load writes the debug line; the base result is null.
     */
    @Override
    public T x() {
        LogUtils.logDebug(TAG, "loadInBackground");
        return null;
    }

}
