// Stand-in for the game's atlas ids.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/**
 * The game's class names more atlases.
 */
public final class AtlasIds {
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");

    private AtlasIds() {}
}
