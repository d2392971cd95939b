// Stand-in for the game's item frame.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getItem() { return item; }

    /** The framed item, or the frame's own (a glow frame's glowing one) when it holds none. */
    @Override
    public ItemStack getPickResult() {
        return !item.isEmpty() ? item.copy() : new ItemStack(getType() == EntityType.GLOW_ITEM_FRAME ? net.minecraft.world.item.Items.GLOW_ITEM_FRAME : net.minecraft.world.item.Items.ITEM_FRAME);
    }

    public void setItem(ItemStack item) { this.item = item; }

    public int getRotation() { return rotation; }

    public void setRotation(int rotation) { this.rotation = rotation % 8; }
}
