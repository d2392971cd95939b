// Stand-in for the game's crafting table screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Takes any menu; the game's takes CraftingMenu.
 */
public class CraftingScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CraftingScreen(AbstractContainerMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
}
