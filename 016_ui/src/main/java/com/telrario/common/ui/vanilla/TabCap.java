/*
 * Reads a tab sprite's PNG and measures the shape of its top edge so tabs can be drawn at other
 * widths. It finds the transparent gap above the tab, how far the border reaches down in the
 * middle, and per-column depths for up to MAX_CORNER columns of each corner. All results are in
 * displayed pixels: the image is scaled by its width relative to TAB_W. Results are cached per
 * sprite identifier and measured again when the atlas hands back a different sprite object. A null
 * result means the sprite or its image could not be read.
 */
package com.telrario.common.ui.vanilla;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.ui.VanillaCalls;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

final class TabCap {
    private TabCap() {}

    /**
     * gap is the number of transparent rows above the tab and middle is the border depth at the
     * centre column. left and right hold corner column depths, cut after the last column whose
     * depth differs from middle.
     */
    record Cap(int gap, int middle, int[] left, int[] right) {}

    private record Entry(TextureAtlasSprite sprite, Cap cap) {}

    private static final Map<Identifier, Entry> CACHE = new HashMap<>();
    private static final int TAB_W = 130;
    private static final int MAX_CORNER = 12;

    static Cap of(Identifier sprite) {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlasSprite current;
        try {
            current = VanillaCalls.guiSprite(sprite);
        } catch (RuntimeException e) {
            return null;
        }
        Entry cached = CACHE.get(sprite);
        // The check is by identity, so a new sprite object from the atlas, for example after
        // resources reload, forces a fresh measurement.
        if (cached != null && cached.sprite() == current) return cached.cap();
        Cap cap = measureCap(mc, sprite);
        CACHE.put(sprite, new Entry(current, cap));
        return cap;
    }

    private static Cap measureCap(Minecraft mc, Identifier sprite) {
        Identifier file = Identifier.fromNamespaceAndPath(sprite.getNamespace(),
                "textures/gui/sprites/" + sprite.getPath() + ".png");
        try (InputStream in = mc.getResourceManager().open(file);
             NativeImage img = NativeImage.read(in)) {
            int w = img.getWidth();
            double f = w / (double) TAB_W;
            // For example, a 260-wide image gives f = 2, so up to 48 image rows stand for the
            // 24-row tab.
            int h = Math.min(img.getHeight(), (int) Math.round(24 * f));
            // The colour at the centre, three quarters down, is taken as the tab's interior fill,
            // which later scans ignore.
            int fill = VanillaCalls.pixel(img, w / 2, h * 3 / 4);
            int gapPx = firstVisible(img, w / 2, h);
            int gap = (int) Math.floor(gapPx / f);
            int middle = rows(img, w / 2, h, fill, f, gap);
            int[] left = findCorner(img, w, h, fill, f, gap, middle, false);
            int[] right = findCorner(img, w, h, fill, f, gap, middle, true);
            return new Cap(gap, middle, left, right);
        } catch (Exception ex) {
            return null;
        }
    }

    private static int[] findCorner(NativeImage img, int w, int h, int fill,
                                    double f, int gap, int middle, boolean fromRight) {
        int[] out = new int[MAX_CORNER];
        int n = 0;
        for (int g = 0; g < MAX_CORNER; g++) {
            int px = Math.min(w - 1, (int) ((g + 0.5) * f));
            int rows = rows(img, fromRight ? w - 1 - px : px, h, fill, f, gap);
            out[g] = rows;
            // n tracks the last column whose depth differs from middle, so trailing columns that
            // equal the middle are dropped; if none differ, the array is empty.
            if (rows != middle) n = g + 1;
        }
        int[] trimmed = new int[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /// How far visible non-fill pixels reach down the top half of one column, in displayed rows below the gap.
    private static int rows(NativeImage img, int x, int h, int fill, double f, int gap) {
        int end = 0;
        for (int y = 0; y < h / 2; y++) {
            int p = VanillaCalls.pixel(img, x, y);
            // Transparent and fill-coloured pixels are skipped, so end marks the lowest other
            // pixel in the top half.
            if ((p >>> 24) != 0 && p != fill) end = y + 1;
        }
        // For example, end = 6 with f = 2 is 3 displayed rows, which minus a gap of 1 gives 2.
        return Math.max(0, (int) Math.ceil(end / f) - gap);
    }

    private static int firstVisible(NativeImage img, int x, int h) {
        for (int y = 0; y < h; y++) if (VanillaCalls.pixel(img, x, y) >>> 24 != 0) return y;
        // A column with no visible pixel reports a gap of 0.
        return 0;
    }
}
