// Stand-in for the game's item stack: an item, a count and its components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements DataComponentMap {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        net.minecraft.world.item.component.Tool tool = net.minecraft.world.item.component.Tool.of(this.item);   // the game's tools carry it
        if (tool != null) components.put(DataComponents.TOOL, tool);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder() != null && getItem().builtInRegistryHolder().is(tag); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, getItem().getDefaultMaxStackSize()); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    public boolean isDamageableItem() { return getItem().getMaxDamage() > 0; }

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    /**
     * Unlike the game, which clamps the damage to between 0 and the maximum damage, this returns
     * the stored value as it is.
     */
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }

    /** How fast this stack mines the block: its tool's speed there, else 1. */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1f;
    }

    /** Whether the block drops when mined with this stack: any block not needing a tool, or a tool that harvests it. */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = get(DataComponents.TOOL);
        // Unlike the game's method, which answers from the tool alone and leaves blocks that need
        // no tool to the player's check, this is also true for those blocks.
        return !state.requiresCorrectToolForDrops() || tool != null && tool.isCorrectForDrops(state);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext ctx) { return getItem().useOn(ctx); }

    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** Copies every component of the map onto this stack. */
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> t : map.keySet()) components.put(t, map.get(t));
    }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        // The new stack gets the item's default tool again before the components are copied, so a
        // tool component removed from this stack comes back in the copy, unlike in the game.
        ItemStack c = new ItemStack(item, n);
        c.components.putAll(components);
        return c;
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    @Override
    public Set<DataComponentType<?>> keySet() { return components.keySet(); }

    public DataComponentMap getComponents() { return this; }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public boolean equals(Object o) { return this == o; }

    @Override
    public int hashCode() { return Objects.hashCode(item) * 31 + count; }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    /** The components set on this stack (the stand-in's items carry no default components). */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        return new net.minecraft.core.component.DataComponentPatch(components);
    }
}
