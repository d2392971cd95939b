// Stand-in for the game's fluid list.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "minecraft:empty", new Fluid());
    public static final FlowingFluid FLOWING_WATER = Registry.register(BuiltInRegistries.FLUID, "minecraft:flowing_water", new FlowingFluid("water", false));
    public static final FlowingFluid WATER = Registry.register(BuiltInRegistries.FLUID, "minecraft:water", new FlowingFluid("water", true));
    public static final FlowingFluid FLOWING_LAVA = Registry.register(BuiltInRegistries.FLUID, "minecraft:flowing_lava", new FlowingFluid("lava", false));
    public static final FlowingFluid LAVA = Registry.register(BuiltInRegistries.FLUID, "minecraft:lava", new FlowingFluid("lava", true));

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
    }

    private Fluids() {}
}
