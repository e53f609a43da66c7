package com.google.firebase.l;

import java.util.concurrent.ThreadFactory;

/** Implementation of {@link java.util.concurrent.ThreadFactory}. */
final class c_2 implements ThreadFactory {

  /**
   * One shared factory instance. Every thread it makes gets the same name.
   */
  private static final c_2 a = new c_2();

  private c_2() {}

  public static ThreadFactory a() {
    return a;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // All threads share one name, so they cannot be told apart by name.
    return new Thread(runnable, "heartbeat-information-executor");
  }
}
