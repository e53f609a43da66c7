package com.google.firebase.o;

import android.content.Context;

/**
 * Component factory that works out a library version from the container's Context when the
 * component is created.
 */
final class g_2 implements com.google.firebase.components.ComponentFactory {
  private final String a;
  private final h.a_2 b;

  private g_2(
      String libraryName, h.a_2 extractor) {
    this.a = libraryName;
    this.b = extractor;
  }

  public static com.google.firebase.components.ComponentFactory b(
      String libraryName, h.a_2 extractor) {
    return new g_2(libraryName, extractor);
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    // Context is read from the container only here, at creation time. The extractor gets the
    // Context, never the container.
    return f_2.a(
        this.a, this.b.a((Context) container.get(Context.class)));
  }
}
