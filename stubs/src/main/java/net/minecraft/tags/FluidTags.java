// Stand-in for the game's fluid tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> LAVA = create("lava");

    static {
        // The game loads these from its tag files; the stand-in binds the vanilla members.
        BuiltInRegistries.FLUID.holderOf(Fluids.WATER).bindTag(WATER);
        BuiltInRegistries.FLUID.holderOf(Fluids.FLOWING_WATER).bindTag(WATER);
        BuiltInRegistries.FLUID.holderOf(Fluids.LAVA).bindTag(LAVA);
        BuiltInRegistries.FLUID.holderOf(Fluids.FLOWING_LAVA).bindTag(LAVA);
    }

    private FluidTags() {}

    private static TagKey<Fluid> create(String id) { return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(id)); }
}
