// Stand-in for the 26.3 client's item-use state a local player carries (which hand is using an item, and since when).
package net.minecraft.client.player;

public class ItemActivation {
    public int useTicks;
}
