package com.brivezo.client.gui;

import com.brivezo.sync.SyncManager;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.TextField;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for Buildprint's small panel screens. Drawing goes through the shared
 * {@link KitFrame} card and {@link KitButton} buttons.
 */
abstract class PanelScreen extends GfxScreen {

    /** The screen to return to on close. */
    protected final Screen parent;

    protected PanelScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    /* --- theme colours ------------------------------------------------- */

    protected Look look() {
        return KitFrame.look();
    }

    protected int cText() {
        return KitFrame.text(look());
    }

    protected int cDim() {
        return KitFrame.dim(look());
    }

    protected int cStrong() {
        return KitFrame.strong(look());
    }

    protected int cWarn() {
        return KitFrame.warn(look());
    }

    protected int cValue() {
        return KitFrame.value(look());
    }

    protected int cGood() {
        return KitStyle.good();
    }

    protected int cBad() {
        return KitStyle.bad();
    }

    protected boolean shadow() {
        return KitFrame.shadow(look());
    }

    /* --- drawing ------------------------------------------------------- */

    /** The screen's main panel, drawn as the shared {@link KitFrame} window card. */
    protected void panel(Gfx ctx, int x, int y, int w, int h) {
        KitFrame.panel(ctx, look(), x, y, w, h);
    }

    /** A group card nested inside the main panel. */
    protected void drawFrame(Gfx ctx, int x, int y, int w, int h) {
        KitFrame.groupCard(ctx, look(), x, y, w, h);
    }

    /**
     * A section heading: a bold label (skipped when empty) with a rule on the
     * row below. Returns the y below the rule.
     */
    protected int heading(Gfx ctx, String text, int x, int y, int w) {
        if (!text.isEmpty()) {
            ctx.text(font, Component.literal(Text.trimBold(font, text, w)).withStyle(ChatFormatting.BOLD),
                    x, y, cStrong(), shadow());
        }
        // The rule and the returned y do not depend on the label, so an empty heading keeps the
        // same spacing: the rule is at y + 12 and the next content at y + 18.
        KitFrame.rule(ctx, look(), x, y + 12, w);
        return y + 18;
    }

    /** Centred text; returns the y for the next line. */
    protected int centered(Gfx ctx, String text, int cx, int y, int color) {
        // Integer halving rounds toward the left: a 41-wide string centred on 100 starts at 80.
        ctx.text(font, text, cx - font.width(text) / 2, y, color, shadow());
        return y + Text.lineStep(font);
    }

    /**
     * Draws word-wrapped text — or, with a null {@code ctx}, only measures it.
     * Returns the y for the next line.
     */
    protected int wrap(Gfx ctx, String text, int x, int y, int w, int color) {
        // A null ctx only measures. y advances by the same step either way, so the measured height
        // matches the drawn height.
        for (String line : Text.wrap(font, text, w)) {
            if (ctx != null) ctx.text(font, line, x, y, color, shadow());
            y += Text.lineStep(font);
        }
        return y;
    }

    /* --- widgets ------------------------------------------------------- */

    /**
     * A themed button. Set it up, call {@link KitBuilder#build()}, and hand the
     * result to {@code addRenderableWidget}.
     */
    protected KitBuilder btn(Component label, Consumer<KitButton> onPress) {
        return new KitBuilder(look(), label, onPress);
    }

    /** Builder for {@link KitButton}. */
    protected static final class KitBuilder {
        private final Look look;
        private final Component label;
        private final Consumer<KitButton> onPress;
        private int x;
        private int y;
        /**
         * Defaults of 150 by 20 at 0,0 apply when bounds is never called.
         */
        private int w = 150;
        private int h = 20;
        private Tooltip tooltip;

        KitBuilder(Look look, Component label, Consumer<KitButton> onPress) {
            this.look = look;
            this.label = label;
            this.onPress = onPress;
        }

        public KitBuilder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public KitBuilder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public KitButton build() {
            // The one-slot array lets the press callback reach the button that is still being
            // constructed, since a lambda cannot read a local assigned from the constructor call
            // it is passed to. The slot is filled before build returns, so it is set before any
            // press.
            KitButton[] self = new KitButton[1];
            self[0] = new KitButton(look, x, y, w, h, label, () -> onPress.accept(self[0]));
            if (tooltip != null) self[0].setTooltip(tooltip);
            return self[0];
        }
    }

    /** A themed {@link TextField}. */
    protected TextField textField(int x, int y, int w, int h, Component name) {
        return new TextField(font, look(), x, y, w, h, name, false);
    }

    /** Ellipsises {@code s} to {@code maxWidth}. */
    protected String trim(String s, int maxWidth) {
        return Text.trim(font, s, maxWidth);
    }

    /* --- text ---------------------------------------------------------- */

    /** A translation key resolved to flat text, for APIs that don't take a Component. */
    protected static String tr(String key, Object... args) {
        // getString resolves the key at call time, so the text does not follow a later language
        // change.
        return Component.translatable(key, args).getString();
    }

    protected Font font() {
        return font;
    }

    /**
     * Returning false lets the game keep running while the panel is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /** Hands the sync change listener back to the main screen, if that is the parent. */
    @Override
    public void removed() {
        super.removed();
        // When the parent is the main screen, its refresh becomes the sync listener again; for any
        // other parent the listener is cleared.
        SyncManager.setChangeListener(parent instanceof BuildprintScreen bp ? bp::refresh : null);
    }

    /** Returns to the parent screen. */
    @Override
    public void onClose() {
        Screens.open(parent);
    }
}
