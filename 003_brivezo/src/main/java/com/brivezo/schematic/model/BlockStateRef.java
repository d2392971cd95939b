package com.brivezo.schematic.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * An immutable block state identity: a namespaced block id plus explicit
 * properties. A property-less state has an empty (but non-null) property map,
 * so records compare and persist by value.
 */
public record BlockStateRef(String id, Map<String, String> properties) {

    public static final BlockStateRef AIR = new BlockStateRef("minecraft:air", Map.of());
    public static final BlockStateRef VOID = new BlockStateRef("minecraft:structure_void", Map.of());

    public BlockStateRef {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("block id required");
        }
        // Map.copyOf throws on null keys or values. Record equality compares map contents, not
        // insertion order.
        properties = properties == null || properties.isEmpty()
                ? Map.of()
                : Map.copyOf(new TreeMap<>(properties)); // canonical: sorted, immutable
    }

    public BlockStateRef(String id) {
        this(id, Map.of());
    }

    /**
     * Parses {@code "namespace:id[state=value,...]"}. Null or blank input
     * yields air; an id without a namespace gets {@code minecraft:}.
     */
    public static BlockStateRef parse(String spec) {
        if (spec == null) {
            return AIR;
        }
        String s = spec.trim();
        if (s.isEmpty()) {
            return AIR;
        }
        String id = s;
        Map<String, String> props = Map.of();
        int bracket = s.indexOf('[');
        // Properties are parsed only when the string ends with "]". Otherwise the whole string,
        // bracket included, becomes the id.
        if (bracket >= 0 && s.endsWith("]")) {
            id = s.substring(0, bracket).trim();
            String body = s.substring(bracket + 1, s.length() - 1).trim();
            if (!body.isEmpty()) {
                Map<String, String> parsed = new TreeMap<>();
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    // Pairs without "=" or with an empty key are dropped. For a repeated key the
                    // last value wins.
                    if (eq > 0) {
                        parsed.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
                props = parsed;
            }
        }
        // "stone[axis=y]" becomes "minecraft:stone" with axis=y. Any existing colon is left as is.
        if (id.indexOf(':') < 0) {
            id = "minecraft:" + id;
        }
        return new BlockStateRef(id, props);
    }

    public boolean isVoid() {
        return id.equals("minecraft:structure_void");
    }

    public boolean isAir() {
        // Structure void is not air, so it is stored and iterated as a non-air cell.
        return id.equals("minecraft:air") || id.equals("minecraft:cave_air") || id.equals("minecraft:void_air");
    }
}
