package com.google.firebase.l;

import android.content.Context;

/**
 * Lazy provider that keeps only the Context; a_2 itself stores no result.
 */
final class a_2 implements com.google.firebase.inject.Provider {
  private final Context a;

  private a_2(Context context) {
    this.a = context;
  }

  public static com.google.firebase.inject.Provider a(Context context) {
    return new a_2(context);
  }

  @Override
  public Object get() {
    // Each call runs g_2.a again with the stored Context.
    return g_2.a(a);
  }
}
