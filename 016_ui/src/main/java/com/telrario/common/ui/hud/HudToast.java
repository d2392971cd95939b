package com.telrario.common.ui.hud;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Text;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A short-lived message that owns its own card. Register one with its name, move it like any
 * other card, and {@link #show show} a message on it - it disappears once its time runs out.
 *
 * <p>Every toast joins the {@code "telrario:messages"} group, ordered newest first.
 */
public final class HudToast {
    private static final int WRAP = 300;

    private final HudPanel panel;
    private String text;
    private int color;
    private long until;

    private HudToast(HudPanel panel) {
        this.panel = panel;
    }

    /**
     * Registers a toast - its own card at the bottom centre, joining the
     * {@code "telrario:messages"} group together with every other toast. {@code name} is what
     * the cards screen calls it, and what its preview shows.
     */
    public static HudToast register(String modId, Component name) {
        // The id is the mod id plus ":message". The card sits at the bottom centre with order 150
        // and a 160 by 22 preview.
        HudPanel panel = HudPanels.register(modId + ":message", name, HudCorner.BOTTOM_CENTER).previewSize(160, 22).order(150);
        // Shares one group with every other toast. The newest message is placed first.
        HudPanels.group("telrario:messages", panel.id()).newestFirst();
        HudToast toast = new HudToast(panel);
        // The preview shows the card's name in white.
        panel.previewWith(ctx -> toast.card(Minecraft.getInstance().font, name.getString(), 0xFFFFFFFF).place(panel, ctx, Minecraft.getInstance().font));
        return toast;
    }

    /** The card itself, the one to move and switch on and off. */
    public HudPanel panel() {
        return panel;
    }

    /** Shows a message for {@code millis}, whatever was showing gives way. */
    public void show(String message, int color, long millis) {
        this.text = message;
        this.color = color;
        // Uses wall-clock time. A millis of zero or less means the message is never shown.
        this.until = System.currentTimeMillis() + millis;
    }

    /** Takes the message down at once. */
    public void clear() {
        // Only the text is dropped; until is left as it was.
        this.text = null;
    }

    /** The message showing right now, {@code null} once its time has run out. */
    public String showing() {
        // The check is >=, so the message is already gone at the exact moment until is reached.
        return text == null || System.currentTimeMillis() >= until ? null : text;
    }

    /** Draws the message on the toast's card. */
    public void render(Gfx ctx) {
        String message = showing();
        if (message == null || !panel.visible()) {
            return; // silent, or switched off in the cards screen
        }
        Font font = Minecraft.getInstance().font;
        card(font, message, color).place(panel, ctx, font);
    }

    private Card card(Font font, String message, int color) {
        int screenW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        Card card = Card.of();
        // The wrap width is 300 or the screen width minus 40, whichever is less: a 320-wide screen
        // wraps at 280.
        for (String line : Text.wrap(font, message, Math.min(WRAP, screenW - 40))) {
            card.line(line, color);
        }
        return card;
    }

    /** @deprecated Routed through {@link #render(Gfx)}. */
    @Deprecated
    public void render(GuiGraphicsExtractor ctx) {
        render(ExtractorGfx.of(ctx));
    }
}
