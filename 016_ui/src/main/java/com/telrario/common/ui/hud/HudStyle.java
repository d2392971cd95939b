package com.telrario.common.ui.hud;

import com.google.gson.JsonObject;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.settings.Look;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The heads-up cards' shared dress - whether they are see-through and how opaque, whether they
 * make room for the chat, and the frame drawn around a card.
 */
public final class HudStyle {
    /** The lowest opacity allowed, in percent. */
    public static final int MIN_OPACITY = 20;
    public static final int DEFAULT_OPACITY = 80;

    private HudStyle() {
    }

    private static final Identifier TOOLTIP_BG = Identifier.withDefaultNamespace("tooltip/background");
    private static final Identifier TOOLTIP_FRAME = Identifier.withDefaultNamespace("tooltip/frame");
    private static final int SPRITE_OUT = 9;
    private static final int FACE = 0x292929;
    private static final int FACE_HI = 0x404040;
    private static final int FACE_LOW = 0x1E1E1E;
    private static final int OUTLINE = 0x00000000;

    /**
     * Null means not read yet. Setters fill the cache before saving, so a later save writes the
     * new value.
     */
    private static Boolean seeThrough;
    private static Integer opacity;
    /** Null until read from the file. */
    private static Boolean roomForChat;

    /** Whether the world shows through every card - read from the file, the default on. */
    public static boolean seeThrough() {
        if (seeThrough == null) {
            JsonObject cards = file();
            // A missing block or key means on.
            seeThrough = cards == null || !cards.has("seeThrough") || cards.get("seeThrough").getAsBoolean();
        }
        return seeThrough;
    }

    public static void setSeeThrough(boolean on) {
        seeThrough = on;
        HudPanels.save();
    }

    /** How opaque a card is when see-through is on, in percent - read from the file, the default standing in. */
    public static int opacity() {
        if (opacity == null) {
            JsonObject cards = file();
            int percent = DEFAULT_OPACITY;
            try {
                if (cards != null && cards.has("opacity")) {
                    // A value that isn't a number throws and falls back to the default. Either way
                    // the result is clamped, so 150 becomes 100 and 5 becomes 20.
                    percent = cards.get("opacity").getAsInt();
                }
            } catch (RuntimeException ruined) {
                // a hand-garbled file - the shipped default will do
            }
            opacity = clamp(percent);
        }
        return opacity;
    }

    /** Clamps and persists the opacity. */
    public static void setOpacity(int percent) {
        opacity = clamp(percent);
        HudPanels.save();
    }

    /** Whether the cards step aside of the chat while it's open - read from the file, the default on. */
    public static boolean roomForChat() {
        if (roomForChat == null) {
            JsonObject cards = file();
            roomForChat = cards == null || !cards.has("roomForChat") || cards.get("roomForChat").getAsBoolean();
        }
        return roomForChat;
    }

    public static void setRoomForChat(boolean on) {
        roomForChat = on;
        HudPanels.save();
    }

    private static int clamp(int percent) {
        // Keeps opacity within 20 to 100 percent.
        return Math.max(MIN_OPACITY, Math.min(100, percent));
    }

    /** The cards' alpha from the opacity when see-through is on, else opaque. */
    public static int alpha() {
        // Percent to a 0-255 alpha: 80 gives 204, 20 gives 51, 100 gives 255.
        return seeThrough() ? Math.round(opacity() * 2.55F) : 255;
    }

    /** A card's shadow - the full 0.28 at an opaque card, dimming with the card's alpha. */
    public static void shadow(Gfx ctx, int x, int y, int w, int h) {
        // Integer maths: an alpha of 255 gives 72 (about 0.28 of 255), and 204 gives 57.
        Draw.softShadow(ctx, x, y, w, h, alpha() * 72 / 255);
    }

    /** Interface-neutral form of the card frame. */
    public static void frame(Gfx ctx, int x, int y, int w, int h) {
        int a = alpha();
        if (Look.current() == Look.MINECRAFT) {
            // The vanilla tooltip sprites, tinted by the card alpha.
            int tint = a << 24 | 0x00FFFFFF;
            // The sprites reach SPRITE_OUT past the rectangle on every side, so the drawn size is
            // w + 18 by h + 18.
            GuiSprites.blitTinted(ctx, TOOLTIP_BG, x - SPRITE_OUT, y - SPRITE_OUT, w + SPRITE_OUT * 2, h + SPRITE_OUT * 2, tint);
            GuiSprites.blitTinted(ctx, TOOLTIP_FRAME, x - SPRITE_OUT, y - SPRITE_OUT, w + SPRITE_OUT * 2, h + SPRITE_OUT * 2, tint);
            return;
        }

        // The edge is 50 more opaque than the face, capped at 255: a face of 204 gets an edge of
        // 254.
        int edge = Math.min(255, a + 50) << 24 | OUTLINE;
        int face = a << 24;

        // Hairline frame along the edges of the rectangle.
        int x0 = x;
        int y0 = y;
        int x1 = x + w;
        int y1 = y + h;
        // The top and bottom rows span the full width. The side columns stop one pixel short at
        // each end, so no corner pixel is filled twice and darkened.
        ctx.fill(x0, y0, x1, y0 + 1, edge | (OUTLINE & 0x00FFFFFF));
        ctx.fill(x0, y1 - 1, x1, y1, edge | (OUTLINE & 0x00FFFFFF));
        ctx.fill(x0, y0 + 1, x0 + 1, y1 - 1, edge | (OUTLINE & 0x00FFFFFF));
        ctx.fill(x1 - 1, y0 + 1, x1, y1 - 1, edge | (OUTLINE & 0x00FFFFFF));

        // Face inside the frame, with a lighter top row and a darker bottom row.
        int ix0 = x0 + 1;
        int iy0 = y0 + 1;
        int ix1 = x1 - 1;
        int iy1 = y1 - 1;
        // The middle row is empty unless h is at least 5, since the top and bottom rows take one
        // pixel each inside the frame.
        ctx.fill(ix0, iy0, ix1, iy0 + 1, face | (FACE_HI & 0x00FFFFFF));
        ctx.fill(ix0, iy0 + 1, ix1, iy1 - 1, face | (FACE & 0x00FFFFFF));
        ctx.fill(ix0, iy1 - 1, ix1, iy1, face | (FACE_LOW & 0x00FFFFFF));
    }

    /** The raw look block of the file, {@code null} when the file holds none yet. */
    private static JsonObject file() {
        JsonObject root = HudPanels.savedRoot();
        // A "cards" entry that is not an object counts as none, so every getter falls back to its
        // default.
        return root.has("cards") && root.get("cards").isJsonObject() ? root.getAsJsonObject("cards") : null;
    }

    /** Carries the look along, whatever writes the file writes this with it. */
    static void write(JsonObject root) {
        JsonObject cards = new JsonObject();
        // Going through the getters loads any value not read yet, so a save never drops a setting
        // that was still only in the file.
        cards.addProperty("seeThrough", seeThrough());
        cards.addProperty("opacity", opacity());
        cards.addProperty("roomForChat", roomForChat());
        root.add("cards", cards);
    }

    /** @deprecated Routed through {@link #frame(Gfx, int, int, int, int)}. */
    @Deprecated
    public static void frame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        frame(ExtractorGfx.of(ctx), x, y, w, h);
    }
}
