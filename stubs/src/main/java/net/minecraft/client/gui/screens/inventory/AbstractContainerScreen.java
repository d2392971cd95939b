// Stand-in for the game's container screen: a menu drawn at (leftPos, topPos) with a hovered slot.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176, imageHeight = 166, leftPos, topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }

    /** Centres the menu in the screen. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Each client tick while the screen is open. */
    protected void containerTick() {}

    @Override
    public void tick() { containerTick(); }

    @Override
    public void removed() {}

    /** Closing the screen closes the menu: the server is told, and the player's own inventory is its menu again. */
    @Override
    public void onClose() {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) {
            if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(menu.containerId));
            player.closeContainer();
        }
        super.onClose();
    }

    /** The screen, then its slots and the hovered slot's tooltip on top. */
    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractSlots(graphics, mouseX, mouseY);
        extractTooltip(graphics, mouseX, mouseY);
    }

    protected void extractSlots(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}

    protected void extractTooltip(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}

    /** The tooltip lines of a stack in a slot: its name. */
    protected java.util.List<Component> getTooltipFromContainerItem(net.minecraft.world.item.ItemStack stack) {
        return new java.util.ArrayList<>(java.util.List.of(stack.getHoverName()));
    }
}
