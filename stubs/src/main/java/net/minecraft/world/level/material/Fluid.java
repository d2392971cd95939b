// Stand-in for the game's fluid kind.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Concrete here, unlike the game's abstract Fluid, so the empty fluid is a plain instance.
 */
public class Fluid {
    public FluidState defaultFluidState() { return new FluidState(this, 0, false); }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    public Holder.Reference<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.holderOf(this); }

    public Item getBucket() { return net.minecraft.world.item.Items.AIR; }

    protected BlockState createLegacyBlock(FluidState state) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}
