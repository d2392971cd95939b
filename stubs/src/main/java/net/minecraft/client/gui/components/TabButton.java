// Stand-in for the game's tab header button: draws the selected or plain tab sprite and the tab's title.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class TabButton extends AbstractWidget {
    static final Identifier SELECTED = Identifier.withDefaultNamespace("widget/tab_selected");
    static final Identifier PLAIN = Identifier.withDefaultNamespace("widget/tab");
    private boolean selected;

    public TabButton(Component title, int width, int height) { super(0, 0, width, height, title); }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, selected ? SELECTED : PLAIN, getX(), getY(), width, height);
        graphics.text(net.minecraft.client.Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + height / 2 - 4, -1);
    }

    /**
     * Narrates nothing here, unlike the game's tab button, which reports its tab's title.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
