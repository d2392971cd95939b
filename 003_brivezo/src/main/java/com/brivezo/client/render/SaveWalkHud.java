/*
 * Draws a top-left HUD panel showing the current save walk's progress and the nearest pending
 * chunk. render uses the fixture when one is set; otherwise computeView derives the view from
 * SaveWalk.current and the player's position. The panel is registered by the static PANEL
 * initializer, and that registration also supplies the sample preview. Nothing is drawn without a
 * player, while the panel is hidden, or when there is no walk or no pending chunk.
 */
package com.brivezo.client.render;

import com.brivezo.client.save.SaveWalk;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.hud.Card;
import com.telrario.common.ui.hud.HudCorner;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudPanels;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The walk HUD: a top-left panel with the progress bar, the remaining
 * count and the distance and direction to the nearest pending chunk.
 */
public final class SaveWalkHud {

    /**
     * Used as the card's minimum width, as the title trim width and as the progress bar width.
     */
    private static final int WIDTH = 170;
    private static final int BAR_H = 4;
    private static final int BAR_BG = 0x40FFFFFF;
    private static final int ACCENT = 0xFFE6C07F;
    private static final int MUTED = 0xFFA0A0A0;

    /** What the panel shows. */
    public record View(String name, int left, int total, int away,
                       String direction) {}

    /** Non-null forces this view; null renders live. */
    public static volatile View fixture = null;

    public static final HudPanel PANEL = HudPanels.register(
            "buildprint:save_walk",
            Component.translatable("buildprint.hud.panel.save_walk"),
            HudCorner.TOP_LEFT)
            .previewSize(WIDTH + 10, 60)
            .order(200)
            .previewWith(SaveWalkHud::preview);

    private SaveWalkHud() {}

    /** Loads the class so the panel gets registered. */
    public static void install() {}

    public static void render(final Gfx ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !PANEL.visible()) return;
        // A non-null fixture replaces the live view entirely.
        View view = fixture != null ? fixture : computeView(mc);
        if (view == null) return;
        draw(ctx, mc.font, view);
    }

    /** The live view: nearest pending chunk from the player's block pos. */
    private static View computeView(final Minecraft mc) {
        SaveWalk walk = SaveWalk.current();
        if (walk == null) return null;
        Long near = walk.nearest();
        if (near == null) return null;
        BlockPos playerPos = mc.player.blockPosition();
        // The high 32 bits hold the chunk x and the low 32 bits the chunk z; << 4 + 8 gives the
        // chunk's centre block. Example: chunk (2, -3) gives centre (40, -40), and a player at (0,
        // 0) gets dx 40 and dz -40.
        int dx = ((int) (near >> 32) << 4) + 8 - playerPos.getX();
        int dz = ((int) (long) near << 4) + 8 - playerPos.getZ();
        String direction;
        // On a tie the z axis wins, so the example above gives north at a distance of round(56.57)
        // = 57.
        if (Math.abs(dx) > Math.abs(dz)) {
            direction = dx > 0 ? "east" : "west";
        } else {
            direction = dz > 0 ? "south" : "north";
        }
        return new View(walk.name(), walk.left(), walk.total(),
                (int) Math.round(Math.hypot(dx, dz)), direction);
    }

    private static void draw(
            final Gfx ctx, final Font font, final View v) {
        Card card = Card.of().minWidth(WIDTH);
        card.title(Text.trim(font, Component.translatable(
                "buildprint.save_walk.title", v.name()).getString(), WIDTH));
        card.line(Component.translatable("buildprint.save_walk.left",
                v.left(), v.total()).getString(), ACCENT);
        // Progress bar: the filled part is done.
        float t = v.total() == 0 ? 0F : 1F - (float) v.left() / v.total();
        card.custom(WIDTH, BAR_H + 2, (c, f, x, y, w) -> {
            c.fill(x, y, x + w, y + BAR_H, BAR_BG);
            c.fill(x, y, x + Math.round(w * t), y + BAR_H, ACCENT);
        });
        card.line(Component.translatable("buildprint.save_walk.nearest",
                v.away(), Component.translatable(
                        "buildprint.save_walk." + v.direction())).getString(), -1);
        card.line(Component.translatable("buildprint.save_walk.again")
                .getString(), MUTED);
        card.place(PANEL, ctx, font);
    }

    private static void preview(final Gfx ctx) {
        // Fixed sample values so the panel can be previewed without an active walk.
        draw(ctx, Minecraft.getInstance().font,
                new View("Castle", 42, 196, 64, "north"));
    }
}
