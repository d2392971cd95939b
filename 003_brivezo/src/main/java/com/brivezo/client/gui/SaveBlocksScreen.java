/*
 * Shows the save-blocks list in a dialog whose height follows the screen, passing it layout,
 * drawing and mouse input. Each mouse handler asks the list first and falls back to the dialog
 * only when the list doesn't take the event, so row toggles and scrollbar drags stay with the
 * list.
 */
package com.brivezo.client.gui;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The dialog that hosts a {@link SaveBlocksList}, opened from the editor's
 * save screen.
 */
public class SaveBlocksScreen extends KitDialog {

    /** The list's height cap. */
    private static final int MAX_H = 260;

    /**
     * Height kept for the dialog around the list: a 300-pixel-tall screen gives min(260, 300 - 96)
     * = 204 for the list.
     */
    private static final int CHROME_H = 96;

    private final SaveBlocksList list;

    SaveBlocksScreen(EditorSaveScreen parent, SaveBlocksList list) {
        super(Component.translatable("buildprint.save.blocks"), parent);
        this.list = list;
    }

    protected int contentHeight(int w) {
        return Math.min(MAX_H, height - CHROME_H);
    }

    protected void layoutContent(int x, int y, int w) {
        // The list creates its search field here, so list.search() is null until this runs; each
        // new layout keeps the earlier query.
        list.layout(font, look, x, y, w, contentHeight(w), this::addRenderableWidget);
        // It is a search box with a list beneath: it opens with the cursor in it.
        setInitialFocus(list.search());
    }

    protected EditBox searchField() {
        return list.search();
    }

    protected void drawContent(Gfx ctx, int x, int y, int w, int mouseX, int mouseY) {
        list.draw(ctx, mouseX, mouseY);
    }

    protected List<KitButton> buttons() {
        return List.of(button(CommonComponents.GUI_DONE, this::onClose));
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        return list.mouseClicked(click) || super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(Click event) {
        return list.mouseReleased() || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(Click event, double dx, double dy) {
        // Only the pointer's y is passed, since the list's view scrolls vertically.
        return list.mouseDragged(event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        return list.mouseScrolled(mx, my, vertical) || super.mouseScrolled(mx, my, horizontal, vertical);
    }
}
