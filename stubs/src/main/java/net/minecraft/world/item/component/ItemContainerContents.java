// Stand-in for the game's container contents component: the stacks of a shulker box item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        // Every stack is kept, trailing empty ones included; the game drops trailing empty slots
        // and gives EMPTY when all of them are empty.
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : stacks) copy.add(s.copy());
        return new ItemContainerContents(copy);
    }

    public void copyInto(List<ItemStack> out) {
        for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }

    public Stream<ItemStack> nonEmptyStream() { return stream().filter(s -> !s.isEmpty()); }

    public Iterable<net.minecraft.world.item.ItemStackTemplate> nonEmptyItems() {
        return items.stream().filter(s -> !s.isEmpty()).map(net.minecraft.world.item.ItemStackTemplate::fromStack).toList();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() { return items.size(); }
}
