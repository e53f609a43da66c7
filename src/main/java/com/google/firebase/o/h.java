package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.q;

/** Creates components that provide library versions. */
public class h {

  /**
   * Creates a component that provides the version of a library.
   *
   * @param library name of the library for which you are providing the version
   * @param version version of your library
   * @return component providing the library version
   */
  public static com.google.firebase.components.d_2<?> a(String library, String version) {
    // The version is fixed when this is called. The returned component provides that same value.
    final f_2 libraryVersion = f_2.a(library, version);
    return com.google.firebase.components.d_2.g(libraryVersion, f_2.class);
  }


  /**
   * Creates a component that provides the version of a library.
   *
   * @param library name of the library for which you are providing the version
   * @param extractor provides the version of the library
   * @return component providing the library version
   */
  public static com.google.firebase.components.d_2<?> b(String library, a_2<Context> extractor) {
     // Unlike a(), the version is worked out later from the Context by the extractor.
     com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f_2.class);
	 // The Context dependency must be declared, because g_2 reads Context from the container to
	 // call the extractor.
	 builder.b(q.h(Context.class));
	 // The library name is stored as given. Only the version depends on the Context.
	 builder.e(g_2.b(library, extractor));
	 return builder.c();
  }

  /**
   * Extracts a version string from a dependency of a component.
   *
   * @param <T> type of the value to extract the version from
   */
  public interface a_2<T> {
    /** Extracts a version string from the specified value. */
    String a(T version);

  }
}
