/*
 * Maps legacy numeric block ids and meta values to block states, using a JSON object from a
 * classpath resource. The object is parsed once, on the first resolve call, and the result is
 * cached for all later calls.
 */
package com.brivezo.schematic.format.classic;

import com.brivezo.Buildprint;
import com.brivezo.schematic.model.BlockStateRef;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * MCEdit id→state table loaded from {@code /assets/buildprint/legacy_blocks.json}: keys are
 * {@code "id"} or {@code "id:meta"}, values are block state strings parsed by {@link BlockStateRef#parse}.
 */
final class LegacyBlockTable {
    private static final String RESOURCE = "/assets/buildprint/legacy_blocks.json";
    /**
     * Null until the first load completes. It is volatile so the unsynchronized fast path in load
     * sees a fully built map.
     */
    private static volatile Map<String, BlockStateRef> table;

    private LegacyBlockTable() {}

    /** Resolves with {@code id:meta} first, falling back to {@code id}; air when unknown. */
    static BlockStateRef resolve(int id, int data) {
        Map<String, BlockStateRef> lookup = load();
        // The exact meta key is tried first, then the bare id. resolve(35, 14) looks up "35:14",
        // then "35", and returns air if both are absent.
        BlockStateRef state = lookup.get(id + ":" + data);
        if (state == null) {
            state = lookup.get(Integer.toString(id));
        }
        return state == null ? BlockStateRef.AIR : state;
    }

    private static Map<String, BlockStateRef> load() {
        // The field is read once into a local, so the fast path needs only one volatile read.
        Map<String, BlockStateRef> local = table;
        if (local != null) {
            return local;
        }
        synchronized (LegacyBlockTable.class) {
            // This is rechecked under the lock so that threads racing past the first check parse
            // the resource only once.
            if (table != null) {
                return table;
            }
            Map<String, BlockStateRef> parsed = new HashMap<>();
            try (InputStream in = LegacyBlockTable.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    Buildprint.LOGGER.warn("legacy_blocks.json not found; .schematic import will be air-only");
                } else {
                    Type type = new TypeToken<Map<String, String>>() {}.getType();
                    Map<String, String> raw = new Gson().fromJson(
                            new InputStreamReader(in, StandardCharsets.UTF_8), type);
                    if (raw != null) {
                        for (Map.Entry<String, String> entry : raw.entrySet()) {
                            parsed.put(entry.getKey(), BlockStateRef.parse(entry.getValue()));
                        }
                    }
                }
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed to load legacy block table", e);
            }
            // Whatever was parsed is cached, even an empty or partial map after a missing resource
            // or a failure. There is no retry, and unknown keys resolve to air from then on.
            table = parsed;
            return parsed;
        }
    }
}
