/*
 * Passes any broadcast it is registered for on to a loader by marking the loader's content as
 * changed, which makes a started loader load again.
 */
package com.dorravex.bosch.tdl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.loader.content.AsyncTaskLoader;

public class CallbackReceiver extends BroadcastReceiver {

  private AsyncTaskLoader callback;


  public CallbackReceiver(AsyncTaskLoader callback) {
    this.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null loader turns each broadcast into a no-op instead of a failure.
    if (callback !=null){
      callback.onContentChanged();
    }
  }
}
