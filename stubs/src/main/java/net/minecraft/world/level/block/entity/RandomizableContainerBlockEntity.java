// Stand-in for the game's block entities of containers (chest, trapped chest, barrel, shulker box, hopper, dispenser,
// dropper): their slots, saved as the game's "Items" list of {Slot, id, count}, and the menu a use opens.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class RandomizableContainerBlockEntity extends BlockEntity implements RandomizableContainer, MenuProvider {
    private final NonNullList<ItemStack> items;
    private final String name;
    private final MenuType<ChestMenu> menu;

    /** A container of this many slots, whose menu is of the kind, named by the translation key (e.g. container.chest). */
    public RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size, MenuType<ChestMenu> menu, String name) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
        this.menu = menu;
        this.name = name;
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /** No loot table: the stand-in's containers hold what was put in them. */
    @Override
    public net.minecraft.resources.ResourceKey<?> getLootTable() { return null; }

    @Override
    public Component getDisplayName() { return Component.translatable(name); }

    @Override
    public ChestMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return new ChestMenu(menu, containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) list.add(ItemStackWithSlot.CODEC.encodeStart(NbtOps.INSTANCE, new ItemStackWithSlot(i, items.get(i))).getOrThrow());
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        for (net.minecraft.nbt.Tag t : tag.getListOrEmpty("Items")) {
            ItemStackWithSlot entry = ItemStackWithSlot.CODEC.parse(NbtOps.INSTANCE, t).getOrThrow();
            if (entry != null && entry.isValidInContainer(items.size())) items.set(entry.slot(), entry.stack());
        }
    }
}
