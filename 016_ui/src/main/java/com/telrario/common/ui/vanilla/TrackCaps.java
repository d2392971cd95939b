/*
 * Measures how many rows at the top and bottom of a texture region keep changing before the rows
 * settle into a steady pattern. This gives the cap sizes of a track whose middle can be repeated.
 * Region coordinates are given for a 256-wide texture and scaled to the real image width. A single
 * result is held for the class and measured again only when the joined list of selected resource
 * pack ids changes.
 */
package com.telrario.common.ui.vanilla;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.ui.VanillaCalls;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class TrackCaps {
    private TrackCaps() {}

    record Caps(int top, int bottom) {}

    private static final Caps FALLBACK = new Caps(1, 1);
    /**
     * This is the largest difference allowed per 8-bit channel for two pixels to count as the
     * same.
     */
    private static final int SAME = 12;
    private static String packs;
    private static Caps caps = FALLBACK;

    static Caps of(Identifier texture, int u, int v, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        String now;
        try {
            now = String.join(",", mc.getResourcePackRepository().getSelectedIds());
        } catch (RuntimeException e) {
            // If the pack list cannot be read, the last result is returned unchanged.
            return caps;
        }
        if (!now.equals(packs)) {
            packs = now;
            caps = measure(mc, texture, u, v, w, h);
        }
        return caps;
    }

    private static Caps measure(Minecraft mc, Identifier texture, int u, int v, int w, int h) {
        try (InputStream in = mc.getResourceManager().open(texture);
             NativeImage img = NativeImage.read(in)) {
            float scale = img.getWidth() / 256f;
            int left = Math.round(u * scale);
            int top = Math.round(v * scale);
            int tw = Math.max(1, Math.round(w * scale));
            int th = Math.round(h * scale);
            // A region that falls outside the image or is under 6 rows high gives the (1, 1)
            // fallback.
            if (left + tw > img.getWidth() || top + th > img.getHeight() || th < 6) return FALLBACK;
            // Each cap is limited to a third of the region height.
            int limit = th / 3;
            int topRows = 0;
            while (topRows < limit && !settled(img, left, tw, top + topRows, 1)) topRows++;
            int bottomRows = 0;
            while (bottomRows < limit && !settled(img, left, tw, top + th - 1 - bottomRows, -1)) bottomRows++;
            return new Caps(
                    Math.max(1, (int) Math.ceil(topRows / scale)),
                    Math.max(1, (int) Math.ceil(bottomRows / scale)));
        } catch (Exception e) {
            return FALLBACK;
        }
    }

    private static boolean settled(NativeImage img, int left, int w, int y, int dir) {
        // A dir of -1 compares upward, which is used for the bottom cap.
        return same(img, left, w, y, y + dir) && same(img, left, w, y + dir, y + 2 * dir);
    }

    private static boolean same(NativeImage img, int left, int w, int a, int b) {
        for (int x = left; x < left + w; x++) {
            int p = VanillaCalls.pixel(img, x, a);
            int q = VanillaCalls.pixel(img, x, b);
            for (int shift = 0; shift < 32; shift += 8) {
                // Each of the four 8-bit channels is compared separately against SAME.
                if (Math.abs(((p >>> shift) & 0xFF) - ((q >>> shift) & 0xFF)) > SAME) return false;
            }
        }
        return true;
    }
}
