// Stand-in for the game's sixteen dye colours.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

/**
 * Ids follow declaration order, and an out-of-range id gives WHITE.
 */
public enum DyeColor implements StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int getId() { return ordinal(); }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public String getSerializedName() { return getName(); }

    public static DyeColor byId(int id) { return values()[id >= 0 && id < 16 ? id : 0]; }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor c : values()) if (c.getName().equals(name)) return c;
        return fallback;
    }
}
