package com.brivezo.schematic.capture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single daemon thread, below normal priority, that runs background capture work
 * in the order it is handed in.
 */
public final class SaveThread {

    /**
     * One thread keeps jobs in the order they were handed in, which CaptureJob relies on. As a
     * daemon it doesn't keep the JVM running.
     */
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "buildprint-save");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private SaveThread() {
    }

    public static void run(Runnable work) {
        THREAD.execute(work);
    }
}
