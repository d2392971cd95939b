package com.telrario.common.ghost;

/**
 * Global counters shared across threads through volatile fields; reset zeroes both.
 */
public final class DrawCounters {

  public static volatile long ghost;
  public static volatile long submitQuads;

  private DrawCounters() {
  }

  public static void reset() {
    ghost = 0L;
    submitQuads = 0L;
  }
}
