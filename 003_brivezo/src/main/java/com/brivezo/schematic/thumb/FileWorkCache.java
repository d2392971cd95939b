package com.brivezo.schematic.thumb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

/**
 * Runs per-file background work once per {@code (path, size, mtime)} version and hands back the
 * result for as long as the file is unchanged.
 *
 * <p>Every file has its own entry; an entry is replaced when the file on disk changes version.
 *
 * <p>Failures are memoised (flagged with the error) rather than retried on every call.
 *
 * @param <V> the cached result
 */
public final class FileWorkCache<V> {
    /**
     * One cached result.
     */
    public static final class Entry<V> {
        final long size;
        final long modified;
        volatile boolean ready;
        volatile boolean failed;
        volatile V value;
        volatile Throwable error;

        Entry(long size, long modified) {
            this.size = size;
            this.modified = modified;
        }

        public boolean ready() {
            return ready;
        }

        public boolean failed() {
            return failed;
        }

        public V value() {
            return value;
        }

        public Throwable error() {
            return error;
        }
    }

    @FunctionalInterface
    public interface Work<V> {
        V run(Path file) throws Exception;
    }

    /**
     * How long a result is trusted before the file's size and timestamp are checked again.
     */
    private static final long RECHECK_MS = 1_000L;

    private final Map<Path, Entry<V>> entries = new ConcurrentHashMap<>();
    private final Map<Path, Long> checkedAt = new ConcurrentHashMap<>();
    private final Work<V> work;
    private final Executor executor;
    private final LongSupplier clock;

    public FileWorkCache(Work<V> work, Executor executor) {
        this(work, executor, System::currentTimeMillis);
    }

    FileWorkCache(Work<V> work, Executor executor, LongSupplier clock) {
        this.work = work;
        this.executor = executor;
        this.clock = clock;
    }

    /**
     * Returns the entry for {@code file}, starting work if its version is new. A result is reused
     * without touching the disk until a second has passed, and even then only the file's size and
     * timestamp are read. If the work has not finished this returns a not-yet-ready entry rather
     * than blocking.
     */
    public Entry<V> get(Path file) {
        Entry<V> current = entries.get(file);
        long now = clock.getAsLong();
        Long polled = checkedAt.get(file);
        // A result is reused without a disk check only when both the entry and its last check time
        // exist and less than RECHECK_MS has passed.
        if (current != null && polled != null && now - polled < RECHECK_MS) {
            return current;
        }
        // Stamped before the file is read, so a file that cannot be read is still checked at most
        // once per RECHECK_MS.
        checkedAt.put(file, now);
        long size;
        long modified;
        try {
            size = Files.size(file);
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ignored) {
            // An unreadable or missing file becomes version (-1, -1). While it stays unreadable it
            // keeps matching that entry, so the work is not started again.
            size = -1L;
            modified = -1L;
        }
        // An unchanged version returns the old entry even if it failed; this is what keeps
        // failures from being retried.
        if (current != null && current.size == size && current.modified == modified) {
            return current;
        }
        Entry<V> fresh = new Entry<>(size, modified);
        // The entry is published before the work is queued, so callers in the meantime get a
        // not-ready entry instead of starting the work again.
        entries.put(file, fresh);
        // capture the entry, not the key — a newer version under the same path must not be
        // overwritten by this older result.
        executor.execute(() -> {
            try {
                fresh.value = work.run(file);
            } catch (Throwable caught) {
                fresh.error = caught;
                fresh.failed = true;
            }
            // Written last: ready is volatile, so a reader that sees true also sees value or
            // error.
            fresh.ready = true;
        });
        return fresh;
    }

    /**
     * Forgets any cached result for {@code file}, e.g. after it was deleted or overwritten.
     */
    public void forget(Path file) {
        entries.remove(file);
        // Clearing the check time makes the next get read the file's size and timestamp right
        // away.
        checkedAt.remove(file);
    }
}
