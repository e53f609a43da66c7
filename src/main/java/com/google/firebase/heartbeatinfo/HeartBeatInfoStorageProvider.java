package com.google.firebase.heartbeatinfo;

import android.content.Context;

/**
 * Lazy provider that keeps only the Context; it stores no result.
 */
final class HeartBeatInfoStorageProvider implements com.google.firebase.inject.Provider {
  private final Context context;

  private HeartBeatInfoStorageProvider(Context context) {
    this.context = context;
  }

  public static com.google.firebase.inject.Provider of(Context context) {
    return new HeartBeatInfoStorageProvider(context);
  }

  @Override
  public Object get() {
    // Each call runs HeartBeatInfoStorage.getInstance again with the stored Context.
    return HeartBeatInfoStorage.getInstance(context);
  }
}
