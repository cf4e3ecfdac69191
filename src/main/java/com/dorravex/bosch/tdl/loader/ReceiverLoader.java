package com.dorravex.bosch.tdl.loader;

import android.content.Context;
import android.content.IntentFilter;

import com.dorravex.bosch.tdl.receiver.CallbackReceiver;
import com.dorravex.bosch.tdl.util.LogUtils;

/**
 * Loader that registers a CallbackReceiver for the "update_data" action and delivers results
 * through deliverResult.
 */
abstract class ReceiverLoader<T> extends androidx.loader.content.AsyncTaskLoader<T> {
    private static final String TAG = "b";
    private CallbackReceiver receiver;

    ReceiverLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // When isReset() is true the data is dropped.
        if (isReset()) {
            return;
        }

        // Results are passed on only while isStarted() is true.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();

        // Clearing the field lets the next onStartLoading() build and register a new receiver.
        if (receiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();

        // register once for "update_data" broadcasts
        if (receiver == null) {
            // The receiver is created once and kept in the field, so repeated onStartLoading() calls register
            // only one.
            receiver = new CallbackReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("update_data");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Subclasses call this first, so every load writes the debug line; the base result is null.
     */
    @Override
    public T loadInBackground() {
        LogUtils.logDebug(TAG, "loadInBackground");
        return null;
    }

}
