// Stand-in for the game's immutable stack description (item, count, components).
package net.minecraft.world.item;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Keeps its own copy of the given stack, and create hands out a fresh copy each call.
 */
public final class ItemStackTemplate implements DataComponentMap {
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) { this.stack = stack; }

    public static ItemStackTemplate fromStack(ItemStack stack) { return new ItemStackTemplate(stack.copy()); }

    public Holder<Item> item() { return BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem()); }

    public int count() { return stack.getCount(); }

    @Override
    public <T> T get(DataComponentType<? extends T> type) { return stack.get(type); }

    @Override
    public Set<DataComponentType<?>> keySet() { return stack.keySet(); }

    public ItemStack create() { return stack.copy(); }
}
