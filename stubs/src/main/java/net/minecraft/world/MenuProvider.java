// Stand-in for the game's menu provider: something that opens a container menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider {
    Component getDisplayName();

    /** The server's menu for a player opening it; null where the stand-in has none. */
    default net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player) {
        return null;
    }
}
