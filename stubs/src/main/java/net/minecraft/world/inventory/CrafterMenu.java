// Stand-in for the game's crafter menu: nine grid slots, then the player inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Unlike the game's crafter menu, no result slot follows the hotbar, so the slots end at index 44.
 */
public class CrafterMenu extends AbstractContainerMenu {
    private final boolean[] disabled = new boolean[9];

    public CrafterMenu(int containerId, Inventory inventory) {
        super(MenuType.CRAFTER_3x3, containerId);
        SimpleContainer grid = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i, 26 + i % 3 * 18, 17 + i / 3 * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + (i - 9) % 9 * 18, 84 + (i - 9) / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }

    public boolean isSlotDisabled(int slot) { return slot >= 0 && slot < 9 && disabled[slot]; }

    public void setSlotState(int slot, boolean enabled) { disabled[slot] = !enabled; }
}
