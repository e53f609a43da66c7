// Stand-in for Firebase's HeartBeatInfoStorage (package-private in firebase-common): remembers in
// SharedPreferences when a heartbeat was last sent, per tag and globally, and allows one a day.
package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

class g_2 {
  private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
  private static final String GLOBAL = "fire-global";
  private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
  private static g_2 a = null;
  private final SharedPreferences b;

  private g_2(Context context) {
    this.b = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  static synchronized g_2 a(Context context) {
    if (a == null) {
      a = new g_2(context);
    }
    return a;
  }

  /** True, and the time is stored, when no heartbeat was sent for this tag in the last day. */
  synchronized boolean d(String tag, long now) {
    return e(tag, now);
  }

  /** True, and the time is stored, when no global heartbeat was sent in the last day. */
  synchronized boolean c(long now) {
    return e(GLOBAL, now);
  }

  private boolean e(String key, long now) {
    if (b.contains(key) && now - b.getLong(key, 0) < ONE_DAY) {
      return false;
    }
    b.edit().putLong(key, now).apply();
    return true;
  }
}
