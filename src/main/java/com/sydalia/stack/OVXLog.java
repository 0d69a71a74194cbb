/*
 * Thin wrapper that passes debug and error messages to Android's Log unchanged.
 */
package com.sydalia.stack;

import android.util.Log;

public final class OVXLog {
   public static void d(String tag, String msg) {
      Log.d(tag, msg);
   }

   public static void e(String tag, String msg) {
      Log.e(tag, msg);
   }
}
