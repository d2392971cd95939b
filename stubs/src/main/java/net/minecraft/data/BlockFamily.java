// Stand-in for the game's block family: a base block and its shaped variants (stairs, slab, wall…).
package net.minecraft.data;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class BlockFamily {
    /**
     * The game's Variant enum also has entries such as CHISELED, CRACKED, CUT and POLISHED.
     */
    public enum Variant { STAIRS, SLAB, WALL, FENCE, FENCE_GATE, DOOR, TRAPDOOR, PRESSURE_PLATE, BUTTON, SIGN, WALL_SIGN, HANGING_SIGN, WALL_HANGING_SIGN }

    private final Block base;
    private final Map<Variant, Block> variants = new EnumMap<>(Variant.class);
    private final boolean stonecutter;

    BlockFamily(Block base, boolean stonecutter) {
        this.base = base;
        this.stonecutter = stonecutter;
    }

    public Block getBaseBlock() { return base; }

    public Map<Variant, Block> getVariants() { return variants; }

    public boolean shouldGenerateStonecutterRecipe() { return stonecutter; }

    void add(Variant v, Block b) { variants.put(v, b); }
}
