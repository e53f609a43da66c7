// Stand-in for the factory of Firebase's DefaultHeartBeatInfo component (package-private in
// firebase-common): creates the heartbeat info from the component container.
package com.google.firebase.l;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b_2 implements ComponentFactory<f_2> {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static ComponentFactory<f_2> b() {
    return a;
  }

  @Override
  public f_2 create(ComponentContainer container) {
    return d_2.access$000(container);
  }
}
