package com.dorravex.bosch.tdl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import b.l.b.a_2;

public class CallbackReceiver extends BroadcastReceiver {

  private a_2 callback;


  public CallbackReceiver(a_2 callback) {
    this.callback = callback;
  }

  /**
   * Every broadcast, whatever its action, triggers the callback; with a null callback nothing
   * happens.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (callback !=null){
      callback.m();
    }
  }
}
