// Stand-in for the game's container screen of chest-like menus (here the barrel's, shulker box's, hopper's and
// dispenser's too).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
}
