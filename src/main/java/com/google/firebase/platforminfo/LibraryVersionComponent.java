package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Dependency;

/** Creates components that provide library versions. */
public class LibraryVersionComponent {

  /**
   * Creates a component that provides the version of a library.
   *
   * @param library name of the library for which you are providing the version
   * @param version version of your library
   * @return component providing the library version
   */
  public static com.google.firebase.components.Component<?> create(String library, String version) {
    // The version is fixed when this is called. The returned component provides that same value.
    final LibraryVersion libraryVersion = LibraryVersion.create(library, version);
    return com.google.firebase.components.Component.intoSet(libraryVersion, LibraryVersion.class);
  }


  /**
   * Creates a component that provides the version of a library.
   *
   * @param library name of the library for which you are providing the version
   * @param extractor provides the version of the library
   * @return component providing the library version
   */
  public static com.google.firebase.components.Component<?> fromContext(String library, VersionExtractor<Context> extractor) {
     // Unlike create(), the version is worked out later from the Context by the extractor.
     com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.intoSetBuilder(LibraryVersion.class);
	 // The Context dependency must be declared, because ContextVersionFactory reads Context from the container to
	 // call the extractor.
	 builder.add(Dependency.required(Context.class));
	 // The library name is stored as given. Only the version depends on the Context.
	 builder.factory(ContextVersionFactory.of(library, extractor));
	 return builder.build();
  }

  /**
   * Extracts a version string from a dependency of a component.
   *
   * @param <T> type of the value to extract the version from
   */
  public interface VersionExtractor<T> {
    /** Extracts a version string from the specified value. */
    String extract(T version);

  }
}
