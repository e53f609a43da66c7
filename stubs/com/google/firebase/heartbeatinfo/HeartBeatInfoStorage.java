// Stand-in for Firebase's HeartBeatInfoStorage (package-private in firebase-common): remembers in
// SharedPreferences when a heartbeat was last sent, per tag and globally, and allows one a day.
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

class HeartBeatInfoStorage {
  private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
  private static final String GLOBAL = "fire-global";
  private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
  private static HeartBeatInfoStorage instance = null;
  private final SharedPreferences preferences;

  private HeartBeatInfoStorage(Context context) {
    this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  static synchronized HeartBeatInfoStorage getInstance(Context context) {
    if (instance == null) {
      instance = new HeartBeatInfoStorage(context);
    }
    return instance;
  }

  /** True, and the time is stored, when no heartbeat was sent for this tag in the last day. */
  synchronized boolean shouldSendSdkHeartBeat(String tag, long now) {
    return shouldSend(tag, now);
  }

  /** True, and the time is stored, when no global heartbeat was sent in the last day. */
  synchronized boolean shouldSendGlobalHeartBeat(long now) {
    return shouldSend(GLOBAL, now);
  }

  private boolean shouldSend(String key, long now) {
    if (preferences.contains(key) && now - preferences.getLong(key, 0) < ONE_DAY) {
      return false;
    }
    preferences.edit().putLong(key, now).apply();
    return true;
  }
}
