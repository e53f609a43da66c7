/*
 * Builds the LibraryVersion component for one named library. of() only stores the name and the
 * extractor. Each create() call takes the Context from the container, lets the extractor read a
 * version string from it, and pairs that string with the name.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

final class ContextVersionFactory implements com.google.firebase.components.ComponentFactory {
  private final String libraryName;
  private final LibraryVersionComponent.VersionExtractor extractor;

  private ContextVersionFactory(
      String libraryName, LibraryVersionComponent.VersionExtractor extractor) {
    this.libraryName = libraryName;
    this.extractor = extractor;
  }

  public static com.google.firebase.components.ComponentFactory of(
      String libraryName, LibraryVersionComponent.VersionExtractor extractor) {
    return new ContextVersionFactory(libraryName, extractor);
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {
    // The Context is fetched from the container at create time, not captured when the factory is
    // made, so the extractor reads the container's own Context.
    return LibraryVersion.create(
        this.libraryName, this.extractor.extract(container.get(Context.class)));
  }
}
