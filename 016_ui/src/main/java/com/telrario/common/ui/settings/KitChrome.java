package com.telrario.common.ui.settings;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.ExtractorInput;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.vanilla.PopupList;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The chrome every settings-kit screen shares: a {@link KitFooter} plus a {@link PopupList}, built,
 * closed and laid out as a unit.
 */
public final class KitChrome {

    private final PopupList popup = new PopupList();

    /**
     * Null until the first build.
     */
    private KitFooter footer;

    /**
     * Rebuilds the footer for a fresh layout, closing any open popup, which may be anchored to a
     * control that the rebuild is about to move.
     *
     * @return the footer's buttons, for {@code addRenderableWidget}
     */
    public List<? extends AbstractButton> build(Font font, int x, int y, int w,
            List<KitButton> left, List<KitButton> right, Runnable relook, Runnable done) {
        Look look = KitFrame.look();
        popup.close();
        // The popup's style follows the look read at this build, so a change of look applies at
        // the next build.
        popup.house(KitFrame.house(look));
        // Replaced on every build. Buttons from an earlier build belong to the old footer.
        footer = KitFrame.footer(look, font, x, y, w, left, right, popup, relook, done);
        return footer.buttons();
    }

    /** Whether a dropdown is open and should take input ahead of the page. */
    public boolean blocks() {
        return popup.isOpen();
    }

    /** The footer's decorations, then the open dropdown, over it. */
    public void render(Gfx ctx, int mouseX, int mouseY) {
        // Before the first build only the popup is drawn.
        if (footer != null) {
            footer.decorate(ctx);
        }
        // Last, so an open dropdown always stands over the footer and the page alike.
        popup.extract(ctx, mouseX, mouseY);
    }

    /** Claims the click for an open dropdown; call before any page behind it has had the event. */
    public boolean mouseClicked(Click click) {
        // True when the open dropdown took the event; the caller should then stop dispatching it.
        return popup.mouseClicked(click);
    }

    /** Claims the wheel for an open dropdown, so it cannot scroll the page showing through it. */
    public boolean mouseScrolled(double delta) {
        return popup.mouseScrolled(delta);
    }

    /** Claims the key for an open dropdown; call before any page behind it has had the event. */
    public boolean keyPressed(KeyPress key) {
        return popup.keyPressed(key);
    }

    /** @deprecated pass a {@link Gfx}. */
    @Deprecated
    public void render(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        render(ExtractorGfx.of(ctx), mouseX, mouseY);
    }

    /** @deprecated use {@link #keyPressed(KeyPress)}. */
    @Deprecated
    public boolean keyPressed(KeyEvent event) {
        return keyPressed(ExtractorInput.of(event));
    }

    /** @deprecated use {@link #mouseClicked(Click)}. */
    @Deprecated
    public boolean mouseClicked(MouseButtonEvent event) {
        return mouseClicked(ExtractorInput.of(event));
    }
}
