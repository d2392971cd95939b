/*
 * Runs bake jobs on a fixed pool of daemon workers, or inline when threads is 0, and queues each
 * outcome for the caller to collect with drain. Versions from newVersion tag jobs. retire and
 * retireAll mark versions stale so that their results are dropped, and any non-null values go to
 * onDrop. inFlight counts jobs from submit until drain or close removes their result, and it caps
 * how many jobs may be outstanding. close stops the pool, drops the queued values and resets the
 * count.
 */
package com.telrario.common.ghost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class BakePipeline<R> {

  /**
   * skipped is set when the job never ran because its version was already retired or the pipeline
   * was closed, so value and error are null.
   */
  public record Result<R>(Object key, long version, R value, Throwable error, boolean skipped) {

    public boolean failed() {
      return error != null;
    }
  }

  public static int defaultThreads() {
    // Leaves two cores free and stays between 1 and 6. For example, 4 cores give 2 and 16 cores
    // give 6.
    return Math.clamp(Runtime.getRuntime().availableProcessors() - 2, 1, 6);
  }

  private final ExecutorService pool;
  private final int threads;
  private final int maxInFlight;
  private final Consumer<R> onDrop;

  private final ConcurrentLinkedQueue<Result<R>> done = new ConcurrentLinkedQueue<>();
  private final AtomicInteger inFlight = new AtomicInteger();

  /**
   * Versions retired one at a time. retiredBelow retires every version under it at once.
   */
  private final Set<Long> retired = ConcurrentHashMap.newKeySet();
  private volatile long retiredBelow = Long.MIN_VALUE;
  private final AtomicLong nextVersion = new AtomicLong(1L);

  private volatile boolean closed;

  public BakePipeline(int threads, int maxInFlight) {
    this(threads, maxInFlight, value -> {
    });
  }

  public BakePipeline(int threads, int maxInFlight, Consumer<R> onDrop) {
    if (threads < 0 || maxInFlight <= 0) {
      throw new IllegalArgumentException("threads >= 0, maxInFlight > 0");
    }
    this.threads = threads;
    this.maxInFlight = maxInFlight;
    this.onDrop = onDrop;
    this.pool = threads == 0 ? null : Executors.newFixedThreadPool(threads, new Workers());
  }

  public int threads() {
    return threads;
  }

  public int inFlight() {
    return inFlight.get();
  }

  public boolean canSubmit() {
    return !closed && inFlight.get() < maxInFlight;
  }

  public long newVersion() {
    return nextVersion.getAndIncrement();
  }

  private boolean isRetired(long version) {
    return version < retiredBelow || retired.contains(version);
  }

  public boolean submit(Object key, long version, Supplier<R> bake) {
    if (!canSubmit()) {
      return false;
    }
    // Counted before the handoff so that canSubmit sees the job at once. It is decremented when
    // drain takes the result, or below if the pool rejects the task.
    inFlight.incrementAndGet();
    // With no pool, the bake runs on the caller's thread and its result is queued before submit
    // returns.
    if (pool == null) {
      run(key, version, bake);
      return true;
    }
    try {
      pool.execute(() -> run(key, version, bake));
      return true;
    } catch (RuntimeException e) {
      inFlight.decrementAndGet();
      return false;
    }
  }

  private void run(Object key, long version, Supplier<R> bake) {
    // Checked again on the worker because the version may have been retired while the job waited
    // in the pool's queue.
    if (isRetired(version) || closed) {
      done.add(new Result<>(key, version, null, null, true));
      return;
    }
    try {
      done.add(new Result<>(key, version, bake.get(), null, false));
    } catch (Throwable t) {
      done.add(new Result<>(key, version, null, t, false));
    }
  }

  public int drain(Consumer<Result<R>> sink) {
    int handed = 0;
    Result<R> r;
    while ((r = done.poll()) != null) {
      inFlight.decrementAndGet();
      // Retirement is checked again here because it can happen after the bake finished. The sink
      // sees only live results, so handed can be lower than the number of results removed.
      if (isRetired(r.version) || r.skipped) {
        if (r.value != null) {
          onDrop.accept(r.value);
        }
        continue;
      }
      sink.accept(r);
      handed++;
    }
    return handed;
  }

  public void retire(long version) {
    retired.add(version);
  }

  public void retireAll() {
    // Every version handed out so far becomes stale, while later ones from newVersion stay live,
    // so the per-version set is no longer needed.
    retiredBelow = nextVersion.get();
    retired.clear();
  }

  public void close() {
    closed = true;
    // Makes every version count as retired, so a job that is only now starting on a worker is
    // skipped.
    retiredBelow = Long.MAX_VALUE;
    retired.clear();
    if (pool != null) {
      pool.shutdownNow();
      try {
        pool.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    Result<R> r;
    while ((r = done.poll()) != null) {
      if (r.value != null) {
        onDrop.accept(r.value);
      }
    }
    // The count restarts at zero once the queued results have been discarded.
    inFlight.set(0);
  }

  public boolean isClosed() {
    return closed;
  }

  private static final class Workers implements ThreadFactory {

    private static final AtomicInteger COUNT = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "telrario-ghost-bake-" + COUNT.incrementAndGet());
      t.setDaemon(true);
      t.setPriority(Thread.NORM_PRIORITY - 1);
      return t;
    }
  }

  boolean awaitIdle(long millis) throws InterruptedException {
    long end = System.nanoTime() + millis * 1_000_000L;
    while (System.nanoTime() < end) {
      // Idle means every counted job already has a queued result, so none is running or waiting in
      // the pool.
      if (inFlight.get() == done.size()) {
        return true;
      }
      Thread.sleep(1);
    }
    return inFlight.get() == done.size();
  }

  List<Result<R>> pendingResults() {
    // A copy of the queued results; the queue and inFlight are left untouched.
    return new ArrayList<>(done);
  }
}
