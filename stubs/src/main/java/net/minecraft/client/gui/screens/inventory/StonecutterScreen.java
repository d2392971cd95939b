// Stand-in for the game's stonecutter screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Takes any menu; the game's takes StonecutterMenu.
 */
public class StonecutterScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public StonecutterScreen(AbstractContainerMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
}
