package com.velratro.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Копирует всё, что лежит в папке конфигов под старым префиксом {@code blvisuals},
 * под новый префикс {@code velratro} — только если нового ещё нет.
 */
public final class LegacyMigration {

    private static final String OLD = "blvisuals";
    private static final String NEW = "velratro";

    private LegacyMigration() {}

    public static void run() {
        try {
            Path cfg = FabricLoader.getInstance().getConfigDir();
            if (!Files.isDirectory(cfg)) return;
            try (var dirs = Files.newDirectoryStream(cfg, OLD + "*")) {
                for (Path d : dirs) {
                    // The part after the old prefix is kept. For example, "blvisuals.json" becomes
                    // "velratro.json", and "blvisuals-x" becomes "velratro-x".
                    Path dst = cfg.resolve(NEW + d.getFileName().toString().substring(OLD.length()));
                    // Existing targets are never overwritten, so running this on every launch
                    // copies each item only once.
                    if (Files.exists(dst)) continue;
                    copy(d, dst);
                }
            }
        } catch (Exception e) {
            // Ошибка переноса не прерывает запуск.
            System.err.println("[velratro] Не удалось перенести старые настройки: " + e);
        }
    }

    private static void copy(Path src, Path dst) throws IOException {
        if (!Files.isDirectory(src)) { Files.copy(src, dst); return; }
        Files.createDirectories(dst);
        try (var kids = Files.newDirectoryStream(src)) {
            for (Path k : kids) copy(k, dst.resolve(k.getFileName().toString()));
        }
    }
}
