package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.Dependency;

/** Creates components that provide library versions. */
public class h {

  /**
   * Creates a component that provides the version of a library.
   *
   * @param library name of the library for which you are providing the version
   * @param version version of your library
   * @return component providing the library version
   */
  public static com.google.firebase.components.Component<?> a(String library, String version) {
    // The version is fixed when this is called. The returned component provides that same value.
    final f_2 libraryVersion = f_2.a(library, version);
    return com.google.firebase.components.Component.intoSet(libraryVersion, f_2.class);
  }


  /**
   * Creates a component that provides the version of a library.
   *
   * @param library name of the library for which you are providing the version
   * @param extractor provides the version of the library
   * @return component providing the library version
   */
  public static com.google.firebase.components.Component<?> b(String library, a_2<Context> extractor) {
     // Unlike a(), the version is worked out later from the Context by the extractor.
     com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.intoSetBuilder(f_2.class);
	 // The Context dependency must be declared, because g_2 reads Context from the container to
	 // call the extractor.
	 builder.add(Dependency.required(Context.class));
	 // The library name is stored as given. Only the version depends on the Context.
	 builder.factory(g_2.b(library, extractor));
	 return builder.build();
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
