package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Returns a heartbeat result, as heartbeat codes, indicating whether a heartbeat should be sent.
 */
public class d_2 implements f_2 {
  private static final ThreadFactory b = c_2.a();
  private com.google.firebase.inject.Provider<g_2> a;
  /**
   * Default Heartbeat Info Constructor
   *
   * @param context application context
   * @param sets set of heartbeat publishers
   */
  d_2(Context context, Set<e_2> sets) {
    // With 0 core threads, a maximum of 1 and an unbounded queue, tasks run one at a time on a
    // single thread. That thread ends after 30 seconds idle and is recreated on the next task.
    this(
        new Lazy(com.google.firebase.l.a_2.a(context)),
        sets,
        new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), b));
  }

  /**
   * Constructs a HeartBeatInfo
   *
   * @param storageProvider provider of the heartbeat storage
   * @param publishers set of heartbeat publishers
   * @param executor {@link Executor} instance
   */
  d_2(
          com.google.firebase.inject.Provider<g_2> storageProvider,
          Set<e_2> publishers,
          Executor executor) {
    this.a = storageProvider;
  }

  /**
   * Returns a new component for this class
   *
   * @return component for a HeartbeatInfo
   */
  public static com.google.firebase.components.Component<f_2> b() {
    // The component is registered under f_2 and needs a Context plus every e_2 in the container.
    com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(f_2.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(e_2.class));
    builder.factory(b_2.b());
    return builder.build();
  }

  /** Creates an instance from the dependencies held by the component container. */
  static f_2 access$000(com.google.firebase.components.ComponentContainer container) {
    // Uses the default constructor, so storage and executor are built here rather than taken from
    // the container.
    return new d_2(container.get(Context.class), container.setOf(e_2.class));
  }

  /**
   * Returns the 'heartbeat code' associated with a particular agent. There are three codes which
   * map to their respective number associated below in parenthesis:
   *
   * <ul>
   *   <li><b>SDK</b> (1): Implies that an SDK Heartbeat should be sent
   *   <li><b>GLOBAL</b> (2): Implies that a Global Heartbeat should be sent
   *   <li><b>COMBINED</b> (3): Implies both a Global and SDK Heartbeat should be sent
   * </ul>
   *
   * @param userAgent of a particular heartbeat
   */
  @Override
  public f_2.a_2 a(String userAgent) {
    // A single timestamp is read once so both checks judge the same instant.
    long now = System.currentTimeMillis();
    // Both checks always run; neither result short-circuits the other.
    boolean shouldSendSdkHeartBeat = a.get().d(userAgent, now);
    boolean shouldSendGlobalHeartBeat = a.get().c(now);
    // The codes combine as bits: SDK 1 and GLOBAL 2 give COMBINED 3. If both checks are false,
    // NONE is returned.
    boolean bothShouldSend = shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat;
    if (bothShouldSend) {
      return f_2.a_2.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return f_2.a_2.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return f_2.a_2.SDK;
    }
    return f_2.a_2.NONE;
  }
}
