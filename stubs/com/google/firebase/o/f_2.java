// Stand-in for Firebase's LibraryVersion (firebase-common): a library's name and version.
package com.google.firebase.o;

public final class f_2 {
  private final String a;
  private final String b;

  private f_2(String libraryName, String version) {
    this.a = libraryName;
    this.b = version;
  }

  static f_2 a(String libraryName, String version) {
    return new f_2(libraryName, version);
  }
}
