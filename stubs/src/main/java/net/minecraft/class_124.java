// Stand-in for the game class net.minecraft.class_124 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_124 {
    /** GREEN, RED, DARK_GRAY, WHITE, AQUA, GRAY, GOLD, YELLOW; BOLD, ITALIC. */
    field_1060(0x55FF55), field_1061(0xFF5555), field_1063(0x555555), field_1068(0xFFFFFF), field_1075(0x55FFFF),
    field_1080(0xAAAAAA), field_1065(0xFFAA00), field_1054(0xFFFF55), field_1067(null), field_1056(null);

    /** RGB of a colour code, null for a style code. */
    public final Integer colour;

    class_124(Integer colour) {
        this.colour = colour;
    }

    public Integer method_532() { return colour; }
}
