package com.google.firebase.heartbeatinfo;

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
public class DefaultHeartBeatInfo implements HeartBeatInfo {
  private static final ThreadFactory THREAD_FACTORY = HeartBeatThreadFactory.getInstance();
  private com.google.firebase.inject.Provider<HeartBeatInfoStorage> storageProvider;
  /**
   * Default Heartbeat Info Constructor
   *
   * @param context application context
   * @param sets set of heartbeat publishers
   */
  DefaultHeartBeatInfo(Context context, Set<HeartBeatConsumer> sets) {
    // With 0 core threads, a maximum of 1 and an unbounded queue, tasks run one at a time on a
    // single thread. That thread ends after 30 seconds idle and is recreated on the next task.
    this(
        new Lazy(HeartBeatInfoStorageProvider.of(context)),
        sets,
        new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY));
  }

  /**
   * Constructs a HeartBeatInfo
   *
   * @param storageProvider provider of the heartbeat storage
   * @param publishers set of heartbeat publishers
   * @param executor {@link Executor} instance
   */
  DefaultHeartBeatInfo(
          com.google.firebase.inject.Provider<HeartBeatInfoStorage> storageProvider,
          Set<HeartBeatConsumer> publishers,
          Executor executor) {
    this.storageProvider = storageProvider;
  }

  /**
   * Returns a new component for this class
   *
   * @return component for a HeartbeatInfo
   */
  public static com.google.firebase.components.Component<HeartBeatInfo> component() {
    // The component is registered under HeartBeatInfo and needs a Context plus every HeartBeatConsumer
    // in the container.
    com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(HeartBeatConsumer.class));
    builder.factory(DefaultHeartBeatInfoFactory.getInstance());
    return builder.build();
  }

  /** Creates an instance from the dependencies held by the component container. */
  static HeartBeatInfo fromContainer(com.google.firebase.components.ComponentContainer container) {
    // Uses the default constructor, so storage and executor are built here rather than taken from
    // the container.
    return new DefaultHeartBeatInfo(container.get(Context.class), container.setOf(HeartBeatConsumer.class));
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
  public HeartBeat getHeartBeatCode(String userAgent) {
    // A single timestamp is read once so both checks judge the same instant.
    long now = System.currentTimeMillis();
    // Both checks always run; neither result short-circuits the other.
    boolean shouldSendSdkHeartBeat = storageProvider.get().shouldSendSdkHeartBeat(userAgent, now);
    boolean shouldSendGlobalHeartBeat = storageProvider.get().shouldSendGlobalHeartBeat(now);
    // The codes combine as bits: SDK 1 and GLOBAL 2 give COMBINED 3. If both checks are false,
    // NONE is returned.
    boolean bothShouldSend = shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat;
    if (bothShouldSend) {
      return HeartBeat.COMBINED;
    } else if (shouldSendGlobalHeartBeat) {
      return HeartBeat.GLOBAL;
    } else if (shouldSendSdkHeartBeat) {
      return HeartBeat.SDK;
    }
    return HeartBeat.NONE;
  }
}
