// Stand-in for Firebase's LibraryVersion (firebase-common): a library's name and version.
package com.google.firebase.platforminfo;

public final class LibraryVersion {
  private final String libraryName;
  private final String version;

  private LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersion(libraryName, version);
  }
}
