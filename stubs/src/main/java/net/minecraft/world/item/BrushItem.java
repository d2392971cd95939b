// Stand-in for the game's BrushItem.
package net.minecraft.world.item;

public class BrushItem extends Item {
    public BrushItem(Properties properties) { super(properties); }
}
