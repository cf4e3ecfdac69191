/*
 * Wraps android.util.Log so that a debug or error message, with or without a throwable, is written
 * only when Log.isLoggable reports that level as enabled for the tag; otherwise the call does
 * nothing.
 */
package com.dorravex.bosch.tdl.util;

import android.util.Log;

public class LogUtils {
  public static void logDebug(String tag, String message) {
    if (Log.isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, message);
    }
  }

  public static void logError(String tag, String message) {
    if (Log.isLoggable(tag, Log.ERROR)) {
      Log.e(tag, message);
    }
  }

  public static void logDebug(String tag, String message, Throwable t) {
    if (Log.isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, message, t);
    }
  }

  public static void logError(String tag, String message, Throwable t) {
    if (Log.isLoggable(tag, Log.ERROR)) {
      Log.e(tag, message, t);
    }
  }
}
