// Stand-in for the game's dropped item entity class (a kind of entity callers test with instanceof).
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {

    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;

    public net.minecraft.world.item.ItemStack getItem() { return item; }

    public void setItem(net.minecraft.world.item.ItemStack item) { this.item = item; }
}
