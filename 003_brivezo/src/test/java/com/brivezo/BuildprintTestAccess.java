package com.brivezo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One game folder and one backend for the whole test run, set before the mod first resolves them: JUnit loads this
 * class as an extension (META-INF/services) before the first test class, whichever runs first.
 */
public final class BuildprintTestAccess implements org.junit.jupiter.api.extension.Extension {
    public static final Path DIR;

    static {
        try {
            DIR = Files.createTempDirectory("buildprint-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("host.gameDir", DIR.toString());
        System.setProperty("telrario.account.file", DIR.resolve("account.json").toString());
    }

    private static backend.BackendServer backend;

    /** The marketplace and sync stand-in on 127.0.0.1, which the mod's -Dbuildprint.api points at. */
    public static synchronized backend.BackendServer backend() {
        if (backend == null) {
            try {
                backend = new backend.BackendServer(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("buildprint.api", backend.base());
        }
        return backend;
    }

    public BuildprintTestAccess() {}

    /** Starts the mod's common part once: config and the schematic formats. */
    public static synchronized void init() {
        if (!started) Buildprint.init();
        started = true;
    }

    private static boolean started;
}
