/*
 * Supplies one shared ThreadFactory whose threads are all named heartbeat-information-executor;
 * the private constructor keeps INSTANCE as the only object, reached through getInstance.
 */
package com.google.firebase.heartbeatinfo;

import java.util.concurrent.ThreadFactory;

/** Implementation of {@link java.util.concurrent.ThreadFactory}. */
final class HeartBeatThreadFactory implements ThreadFactory {

  private static final HeartBeatThreadFactory INSTANCE = new HeartBeatThreadFactory();

  private HeartBeatThreadFactory() {}

  public static ThreadFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, "heartbeat-information-executor");
  }
}
