package com.google.firebase.heartbeatinfo;

/**
 * Interface for a Heartbeat Info. Used to calculate whether a heartbeat request should or should
 * not be sent
 */
public interface HeartBeatInfo {

  /** Types of Heartbeat codes with their corresponding integer values. */
  enum HeartBeat {
    /**
     * getCode() gives the integer code. NONE 0 means no heartbeat of either kind.
     */
    NONE(0),
    SDK(1),
    GLOBAL(2),
    /**
     * 3 equals SDK 1 plus GLOBAL 2, so each bit stands for one heartbeat kind.
     */
    COMBINED(3);

    public int getCode() {
      return code;
    }

    private final int code;

    HeartBeat(int code) {
      this.code = code;
    }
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
  HeartBeat getHeartBeatCode(String userAgent);
}
