// Stand-in for the game's built-in registries. Loading it loads the vanilla content classes that fill them.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, Identifier.withDefaultNamespace("empty"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("pig"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<Potion> POTION = new Registry<>(Registries.POTION, Identifier.withDefaultNamespace("water"));
    /** Enchantments come from data packs in the game; the stand-in holds the vanilla ones here so the world's registry access finds them. */
    public static final Registry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT, null);

    static {
        for (String c : new String[] {"net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.core.component.DataComponents",
                "net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.item.enchantment.Enchantments"}) {
            // While the blocks are being made, the items (made from them) are left to the blocks' end.
            if (c.endsWith(".Items") && net.minecraft.world.level.block.Blocks.INITIALIZING) continue;
            try {
                Class.forName(c, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // that content is not part of the stand-in
            }
        }
    }

    private BuiltInRegistries() {}
}
