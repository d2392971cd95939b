// Stand-in for the game's item kind.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public int getMaxDamage() { return maxDamage; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public Holder.Reference<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.holderOf(this); }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }

        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }

        /**
         * The key is ignored here; in the game it is stored, and the item's constructor fails when
         * none was set.
         */
        public Properties setId(ResourceKey<Item> key) { return this; }
    }

    /** A use on a block (UseOnContext): PASS for an item with no use there. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) { return net.minecraft.world.InteractionResult.PASS; }

    /** A use of the held item (not aimed at a block it uses). */
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Shulker boxes don't go inside other container items. */
    public boolean canFitInsideContainerItems() {
        return !(this instanceof BlockItem b && b.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock);
    }
}
