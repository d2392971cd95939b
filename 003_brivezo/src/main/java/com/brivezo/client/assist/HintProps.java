package com.brivezo.client.assist;

import java.util.Set;

/**
 * Which of a hint's differing properties the player can set by hand. Decided from the property
 * name alone, by an allow-list.
 */
public final class HintProps {
    /** Properties the player can turn by hand. */
    private static final Set<String> TURNING = Set.of(
            "facing",
            "axis",
            "half",
            "face",
            "attachment",
            "orientation",
            "rotation",
            "hinge",
            "mode",
            "delay",
            "note",
            "shape",
            "open",
            "inverted");

    private HintProps() {}

    /**
     * Whether the player can set this property by hand. A slab's {@code type} counts, except
     * for {@code double}; on anything else {@code type} doesn't.
     */
    public static boolean settable(String property, String value, boolean slab) {
        // Slab top and bottom can be set by hand; double can't. A type property on any other block
        // never counts.
        if (property.equals("type")) return slab && !value.equals("double");
        // Only the name is checked, so a listed property counts on every block that has it.
        return TURNING.contains(property);
    }
}
