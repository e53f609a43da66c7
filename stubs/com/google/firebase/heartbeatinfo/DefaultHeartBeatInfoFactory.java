// Stand-in for the factory of Firebase's DefaultHeartBeatInfo component (package-private in
// firebase-common): creates the heartbeat info from the component container.
package com.google.firebase.heartbeatinfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class DefaultHeartBeatInfoFactory implements ComponentFactory<HeartBeatInfo> {

  private static final DefaultHeartBeatInfoFactory INSTANCE = new DefaultHeartBeatInfoFactory();

  private DefaultHeartBeatInfoFactory() {}

  public static ComponentFactory<HeartBeatInfo> getInstance() {
    return INSTANCE;
  }

  @Override
  public HeartBeatInfo create(ComponentContainer container) {
    return DefaultHeartBeatInfo.fromContainer(container);
  }
}
