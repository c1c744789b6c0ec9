/*
 * Single logging point: every message goes to Android's debug log under the tag FloatingBubble.
 */
package com.dormeto.utils;

import android.util.Log;

public class Logger {
  public static void log(String message) {
    Log.d("FloatingBubble", message);
  }
}
