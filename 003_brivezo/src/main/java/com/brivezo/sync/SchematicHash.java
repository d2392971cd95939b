/*
 * Computes lowercase hex SHA-256 digests, either of a file or of an in-memory byte array. File
 * digests are cached, keyed on the absolute path, size and modification time, so repeated calls on
 * an unchanged file skip rereading it. isValid accepts exactly the 64-character lowercase form
 * that both of() methods produce.
 */
package com.brivezo.sync;

import com.brivezo.Buildprint;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SchematicHash {
    /**
     * Size and modification time are part of the key, so a file rewritten with a new length or
     * timestamp misses the cache and is hashed afresh.
     */
    private record CacheKey(String path, long size, long modified) {}

    /**
     * A concurrent map lets of(Path) run on several threads; growth is capped only by the
     * wholesale clear before each insert.
     */
    private static final Map<CacheKey, String> CACHE = new ConcurrentHashMap<>();

    private SchematicHash() {
    }

    /**
     * Returns null for a null path or on any failure (missing file, read error, no SHA-256
     * provider); the failure is logged at debug level only.
     */
    public static String of(Path file) {
        if (file == null) {
            return null;
        }
        try {
            long size = Files.size(file);
            long modified = Files.getLastModifiedTime(file).toMillis();
            CacheKey key = new CacheKey(file.toAbsolutePath().toString(), size, modified);
            String cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Streams the file in 16 KiB chunks, so large files are never held in memory whole.
            byte[] buffer = new byte[16_384];
            try (InputStream in = Files.newInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            String hex = HexFormat.of().formatHex(digest.digest());
            // Once the cache exceeds 512 entries it is emptied before the new entry goes in, so it
            // stays at about 513 entries at most.
            if (CACHE.size() > 512) {
                CACHE.clear();
            }
            CACHE.put(key, hex);
            return hex;
        } catch (Exception e) {
            Buildprint.LOGGER.debug("BuildPrint: could not hash {}", file, e);
            return null;
        }
    }

    /**
     * Not cached; returns null if digesting throws, for example on a null array.
     */
    public static String of(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uppercase hex is rejected, since of() never produces it.
     */
    public static boolean isValid(String hash) {
        if (hash == null || hash.length() != 64) {
            return false;
        }
        for (int index = 0; index < hash.length(); index++) {
            char current = hash.charAt(index);
            boolean digit = current >= '0' && current <= '9';
            boolean lowerHex = current >= 'a' && current <= 'f';
            if (!digit && !lowerHex) {
                return false;
            }
        }
        return true;
    }
}
