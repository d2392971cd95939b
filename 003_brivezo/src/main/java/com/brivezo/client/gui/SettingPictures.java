/*
 * Paints small preview pictures for the settings screen that follow the current config. The
 * previews are status colours and display style, ghost opacity and tint, and the missing-block
 * outline. Each public entry first calls size to set the shared static cell and block sizes for
 * its slot count and width. It then centres the row and paints each slot as a sky-and-grass
 * backdrop, a block icon scaled to fit, and an overlay. Because cell and block are shared statics,
 * painting helpers rely on size having just been run for the same row.
 */
package com.brivezo.client.gui;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.Gfx;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.world.item.ItemStack;

/**
 * The small previews the settings screen shows beside marker choices, so each
 * choice comes with something to look at.
 */
final class SettingPictures {

    /**
     * Default block and cell sizes; size never lets a cell grow past CELL.
     */
    private static final int BLOCK = 32;
    private static final int CELL = 40;

    // The height one row of pictures takes.
    static final int HEIGHT = 44;

    private SettingPictures() {}

    /**
     * Shared across every picture and rewritten by each call to size.
     */
    private static int block = BLOCK;
    private static int cell = CELL;

    private static void size(int width, int slots) {
        // Each slot gets an equal share of the width after 4-pixel gaps, capped at CELL; the block
        // sits 4 pixels in from each side, never under 16. Width 100 with 3 slots gives (100 - 8)
        // / 3 = 30, so cell 30 and block 22; width 200 gives 64, capped to cell 40 and block 32.
        cell = Math.min(CELL, (width - (slots - 1) * 4) / slots);
        block = Math.max(16, cell - 8);
    }

    /**
     * The row height is fixed at HEIGHT whatever the width.
     */
    static int height(int width) { return HEIGHT; }

    /** Status markers for a wrong state, a wrong block and an extra block. */
    static void marks(Gfx g, int x, int y, int width, ScreenRectangle scissor) {
        marks(g, x, y, width, ConfigManager.get());
    }

    static void marks(Gfx g, int x, int y, int width, BuildprintConfig config) {
        size(width, 3);
        paintMarks(g, centred(x, width, 3), y, config, 3);
    }

    private static void paintMarks(Gfx g, int left, int y, BuildprintConfig config, int slots) {
        String[] who = {"minecraft:oak_stairs", "minecraft:cobblestone", "minecraft:dirt"};
        int[] flag = {config.statusColorWrongState, config.statusColorWrongBlock, config.statusColorExtra};
        // Opacity is a percentage turned into an alpha byte: 50 gives round(127.5) = 128.
        int alpha = Math.round(255 * config.overlayOpacity / 100f);
        // The border setting is scaled down by 2.5 and kept at least 1: a width of 5 gives 2, a
        // width of 1 rounds to 0 and is raised to 1.
        int weight = Math.max(1, Math.round(config.overlayBorderWidth / 2.5f));
        for (int index = 0; index < slots; index++) {
            int x = left + index * (cell + 4);
            drawBackdrop(g, x, y);
            int bx = x + (cell - block) / 2;
            int by = y + (cell - block) / 2;
            drawBlock(g, who[index], bx, by);
            // The configured colour is masked to its RGB bits so only the opacity setting decides
            // the alpha.
            int colour = (alpha << 24) | (flag[index] & 0xFFFFFF);
            switch (config.statusDisplay) {
                // The first picture gets a dashed outline.
                case OUTLINE -> drawOutline(g, bx - 1, by - 1, block + 2, block + 2, weight, colour, index == 0);
                // Tint uses 55% of the outline alpha, so an alpha of 128 fills at round(70.4) =
                // 70.
                case TINT -> g.fill(bx, by, bx + block, by + block,
                        (Math.round(alpha * 0.55f) << 24) | (flag[index] & 0xFFFFFF));
                // Any other display mode shows the bare block with no overlay.
                default -> {
                }
            }
        }
    }

    /** Two blocks that are not yet down, shaded by the opacity slider. */
    static void ghost(Gfx g, int x, int y, int width, ScreenRectangle scissor) {
        size(width, 2);
        paintGhosts(g, centred(x, width, 2), y, ConfigManager.get(), 2);
    }

    private static void paintGhosts(Gfx g, int left, int y, BuildprintConfig config, int slots) {
        String[] who = {"minecraft:stone_bricks", "minecraft:oak_planks"};
        for (int index = 0; index < slots; index++) {
            int p = left + index * (cell + 4);
            drawBackdrop(g, p, y);
            int bx = p + (cell - block) / 2;
            int by = y + (cell - block) / 2;
            drawBlock(g, who[index], bx, by);
            float strength = config.ghostOpacity / 100f;
            if (config.ghostBlueTint) {
                // The tint fill is drawn before the wash below; a tint strength of 100 gives an
                // alpha of 153.
                int alpha = Math.round(255 * config.ghostTintStrength / 100f * 0.6f);
                g.fill(bx, by, bx + block, by + block, (alpha << 24) | (config.ghostTintColor & 0xFFFFFF));
            }
            // Wash the block toward the sky colour by how see-through ghosts are.
            int keep = Math.round(255f * (1f - strength));
            g.fill(bx, by, bx + block, by + block / 2, (keep << 24) | 0x8DB4E8);
            g.fill(bx, by + block / 2, bx + block, by + block, (keep << 24) | 0x8DB4E8);
        }
    }

    /** A block waiting to be placed, and the outline around where it should go. */
    static void missing(Gfx ctx, int x, int y, int width, ScreenRectangle clip) {
        size(width, 2);
        BuildprintConfig config = ConfigManager.get();
        int p0 = centred(x, width, 2);
        // Same percentage-to-alpha step as the status markers.
        int alpha = Math.round(255 * config.missingOutlineOpacity / 100f);
        int colour = (alpha << 24) | (config.missingOutlineColor & 0xFFFFFF);
        int weight = Math.max(1, Math.round(config.missingOutlineWidth));
        for (int index = 0; index < 2; index++) {
            int p = p0 + index * (cell + 4);
            drawBackdrop(ctx, p, y);
            int bx = p + (cell - block) / 2;
            int by = y + (cell - block) / 2;
            // The first slot shows the block itself; the second shows only the outline on an empty
            // backdrop.
            if (index == 0) drawBlock(ctx, "minecraft:stone_bricks", bx, by);
            else drawOutline(ctx, bx, by, block, block, weight, colour, false);
        }
    }

    /**
     * Two status markers and a ghost block side by side.
     */
    static void overview(Gfx g, int x, int y, int width, BuildprintConfig config) {
        // Sized for three slots so two status markers and one ghost share a single centred row;
        // the ghost starts two cells and two gaps in.
        size(width, 3);
        int left = centred(x, width, 3);
        paintMarks(g, left, y, config, 2);
        paintGhosts(g, left + 2 * (cell + 4), y, config, 1);
    }

    private static int centred(int x, int width, int slots) {
        // The row is slots cells plus 4-pixel gaps, centred in the width: width 200 with three
        // 40-wide cells is 128 wide, so it starts 36 in.
        return x + (width - (slots * cell + (slots - 1) * 4)) / 2;
    }

    /**
     * A square of the ground and the sky, so a game block has something to sit
     * on.
     */
    private static void drawBackdrop(Gfx g, int x, int y) {
        // A 1-pixel black frame, sky inside, and a 6-pixel grass strip along the bottom.
        g.fill(x, y, x + cell, y + cell, 0xFF000000);
        g.fill(x + 1, y + 1, x + cell - 1, y + cell - 1, SKY);
        g.fill(x + 1, y + cell - 7, x + cell - 1, y + cell - 1, GRASS);
    }

    private static final int SKY = 0xFF8DB4E8;

    private static final int GRASS = 0xFF6A9A3A;

    private static void drawBlock(Gfx g, String id, int x, int y) {
        ItemStack stack;
        // If the lookup throws or gives an empty stack, nothing is drawn and the backdrop stays
        // bare.
        try {
            stack = BlockIcons.stackFor(id);
        } catch (RuntimeException broken) {
            return;
        }
        if (stack.isEmpty()) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Item icons draw at 16 units, so this scales them up to the block size: a 32 block is
        // drawn at twice size.
        g.pose().scale(block / 16f, block / 16f);
        g.fakeItem(stack, 0, 0);
        // Popping restores the pose so the translate and scale do not carry over to later drawing.
        g.pose().popMatrix();
    }

    private static void drawOutline(Gfx ctx, int x, int y, int w, int h, int t, int c, boolean dashed) {
        if (!dashed) {
            // Top and bottom span the full width and the sides only fill the space between them,
            // so no pixel is painted twice and a translucent colour stays even at the corners.
            ctx.fill(x, y, x + w, y + t, c);
            ctx.fill(x, y + h - t, x + w, y + h, c);
            ctx.fill(x, y + t, x + t, y + h - t, c);
            ctx.fill(x + w - t, y + t, x + w, y + h - t, c);
            return;
        }
        // Dashes and gaps are both 5 long, clamped at the far edge: a width of 34 gives dashes at
        // 0 to 5, 10 to 15, 20 to 25 and 30 to 34.
        int step = 5;
        for (int i = 0; i < w; i += step * 2) {
            int segment = Math.min(w, i + step);
            ctx.fill(x + i, y, x + segment, y + t, c);
            ctx.fill(x + i, y + h - t, x + segment, y + h, c);
        }
        for (int i = 0; i < h; i += step * 2) {
            int segment = Math.min(h, i + step);
            ctx.fill(x, y + i, x + t, y + segment, c);
            ctx.fill(x + w - t, y + i, x + w, y + segment, c);
        }
    }

}
