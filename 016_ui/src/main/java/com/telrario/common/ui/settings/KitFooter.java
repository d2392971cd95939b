package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;

/**
 * The settings screens' footer, wrapping a {@link Footer}.
 */
public final class KitFooter {

    private final Footer footer;

    /**
     * Package-private, so only this package wraps a footer.
     */
    KitFooter(Footer footer) {
        this.footer = footer;
    }

    /** The footer's buttons. */
    public List<? extends AbstractButton> buttons() {
        // Returns the wrapped footer's list itself, not a copy.
        return footer.buttons;
    }

    /** The footer's decorations. */
    public void decorate(Gfx ctx) {
        footer.decorate(ctx);
    }

    /** @deprecated pass a {@link Gfx}. */
    @Deprecated
    public void decorate(GuiGraphicsExtractor ctx) {
        decorate(ExtractorGfx.of(ctx));
    }
}
