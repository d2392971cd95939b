/*
 * Chooses each frame's baking time budget, from 4 to 12 ms. nextFrame takes the wall time minus
 * this thread's CPU time since its previous call, smooths it, and adds half the smoothed value to
 * the minimum. scale reports the last budget as a multiple of the minimum.
 */
package com.telrario.common.ghost;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

final class BakeBudget {

  static final long MIN_NANOS = 4_000_000L;
  static final long MAX_NANOS = 12_000_000L;

  private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

  private static long lastWall;
  private static long lastCpu = -1L;
  private static double waitEma;
  private static long current = MIN_NANOS;

  private BakeBudget() {
  }

  static long nextFrame() {
    long wall = System.nanoTime();
    long cpu = THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1L;
    if (lastWall != 0L && cpu >= 0L && lastCpu >= 0L) {
      long wait = Math.max(0L, (wall - lastWall) - (cpu - lastCpu));
      // The first sample seeds the average directly, and after that each new gap weighs 10%.
      // Example: an average of 6 ms and a gap of 2 ms give 5.6 ms.
      waitEma = waitEma == 0.0D ? wait : waitEma * 0.9D + wait * 0.1D;
    }
    lastWall = wall;
    lastCpu = cpu;

    boolean lagging = Ghosts.detailScale() < 1.0D;
    // While detail is reduced the budget stays at the minimum, but the wait average keeps
    // updating.
    current = lagging
        ? MIN_NANOS
        : Math.clamp(MIN_NANOS + (long) (waitEma * 0.5D), MIN_NANOS, MAX_NANOS);
    return current;
  }

  static double scale() {
    return current / (double) MIN_NANOS;
  }
}
