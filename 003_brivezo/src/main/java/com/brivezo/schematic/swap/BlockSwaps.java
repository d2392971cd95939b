package com.brivezo.schematic.swap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Per-schematic block substitutions: each entry maps a block id as the
 * schematic names it to the replacement the user builds instead.
 * Replacements may carry an optional {@code [k=v]} blockstate spec.
 *
 * <p>An immutable value object, sorted by original id. */
public final class BlockSwaps {
    /** The air block id. */
    public static final String AIR = "minecraft:air";

    /**
     * Built directly rather than through of(), which itself returns this constant for empty input.
     */
    public static final BlockSwaps EMPTY = new BlockSwaps(Map.of());

    private final Map<String, String> byOriginal;

    private BlockSwaps(Map<String, String> byOriginal) {
        this.byOriginal = byOriginal;
    }

    /** Normalizes raw entries: trims them, drops blanks and identity
     * pairs and collapses to {@link #EMPTY} when nothing remains, so
     * "no swaps" has exactly one representation. */
    public static BlockSwaps of(Map<String, String> raw) {
        if (raw == null || raw.isEmpty()) return EMPTY;
        // A TreeMap sorts entries by original id, so equals, hashCode and signature do not depend
        // on the order of the raw entries.
        Map<String, String> clean = new TreeMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            String from = e.getKey(), to = e.getValue();
            if (from == null || to == null) continue;
            from = from.trim();
            to = to.trim();
            // Identity pairs are dropped after trimming, so "a " mapped to "a" is no swap at all.
            if (from.isEmpty() || to.isEmpty() || from.equals(to)) continue;
            // When two raw keys trim to the same id, the one iterated later wins.
            clean.put(from, to);
        }
        if (clean.isEmpty()) return EMPTY;
        return new BlockSwaps(Collections.unmodifiableMap(clean));
    }

    public BlockSwaps with(String original, String replacement) {
        // Passing through of() re-sorts and re-cleans the entries, so with(x, x) removes the swap
        // for x.
        Map<String, String> next = new LinkedHashMap<>(byOriginal);
        next.put(original, replacement);
        return of(next);
    }

    public BlockSwaps without(String original) {
        // Returns the same instance when there is nothing to remove.
        if (!byOriginal.containsKey(original)) return this;
        Map<String, String> next = new LinkedHashMap<>(byOriginal);
        next.remove(original);
        return of(next);
    }

    /** The replacement for an original id, or the original id itself
     * when its slot is not swapped. */
    public String replacementFor(String originalId) {
        return byOriginal.getOrDefault(originalId, originalId);
    }

    /** Strips a {@code [k=v]} blockstate SPEC to its block id:
     * {@code minecraft:oak_slab[type=top]} yields
     * {@code minecraft:oak_slab}; bare ids pass through. */
    public static String baseId(String spec) {
        if (spec == null) return null;
        int open = spec.indexOf('[');
        return open < 0 ? spec : spec.substring(0, open);
    }

    /** The {@code [k=v]} state properties of a spec; a bare id has none. */
    public static Map<String, String> stateOf(String spec) {
        if (spec == null) return Map.of();
        int open = spec.indexOf('[');
        // Without a trailing ']' the spec has no state at all, even if it contains '['.
        if (open < 0 || !spec.endsWith("]")) return Map.of();
        Map<String, String> result = new TreeMap<>();
        for (String pair : spec.substring(open + 1, spec.length() - 1).split(",")) {
            int equalsIndex = pair.indexOf('=');
            // Pairs with no key or no value are skipped, for example "=x", "k=" or "k".
            if (equalsIndex <= 0 || equalsIndex == pair.length() - 1) continue;
            result.put(pair.substring(0, equalsIndex).trim(),
                    pair.substring(equalsIndex + 1).trim());
        }
        return result;
    }

    /** The inverse of {@link #stateOf}: a canonical (key-sorted)
     * {@code minecraft:id[k=v,...]} spec, or the bare id when there are
     * no properties, so equal states always give the same text. */
    public static String spec(String blockId, Map<String, String> state) {
        if (state == null || state.isEmpty()) return blockId;
        StringBuilder sb = new StringBuilder(blockId).append('[');
        boolean first = true;
        // Sorting makes the output independent of map order: {waterlogged=false, type=top} on
        // minecraft:oak_slab gives "minecraft:oak_slab[type=top,waterlogged=false]".
        for (Map.Entry<String, String> e : new TreeMap<>(state).entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append(']').toString();
    }

    /** The first original (in key order) whose replacement's block id is
     * {@code currentId}, or {@code null} when there is none. */
    public String originalOf(String currentId) {
        for (Map.Entry<String, String> e : byOriginal.entrySet()) {
            // Only the block id is compared, so a replacement's state spec never stops a match.
            if (baseId(e.getValue()).equals(currentId)) return e.getKey();
        }
        return null;
    }

    /** Every original whose replacement's block id is {@code currentId}. */
    public List<String> originalsOf(String currentId) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> e : byOriginal.entrySet()) {
            if (baseId(e.getValue()).equals(currentId)) result.add(e.getKey());
        }
        return result;
    }

    public boolean isSwapped(String originalId) {
        return byOriginal.containsKey(originalId);
    }

    /** Immutable original -> replacement view, sorted by original. */
    public Map<String, String> asMap() {
        // Handed out directly; the map is already unmodifiable.
        return byOriginal;
    }

    public int size() {
        return byOriginal.size();
    }

    public boolean isEmpty() {
        return byOriginal.isEmpty();
    }

    /** Canonical text of the map for comparisons: {@code "k>v"} tokens
     * joined with {@code ';'} in sorted order; empty for EMPTY. */
    public String signature() {
        if (byOriginal.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : byOriginal.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            // For example, {a→b, c→d[x=1]} gives "a>b;c>d[x=1]".
            sb.append(e.getKey()).append('>').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockSwaps other && byOriginal.equals(other.byOriginal);
    }

    @Override
    public int hashCode() {
        return byOriginal.hashCode();
    }

    @Override
    public String toString() {
        return "BlockSwaps" + byOriginal;
    }
}
