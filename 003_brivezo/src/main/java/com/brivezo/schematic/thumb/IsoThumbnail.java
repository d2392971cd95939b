package com.brivezo.schematic.thumb;

import java.util.Arrays;

/**
 * Draws a build's isometric thumbnail and decides how much each face should be lit.
 *
 * <p>A first pass records, per column, one past the highest filled cell and the filled bounds; a
 * second pass turns every exposed face of a filled cell into a polygon.
 *
 * <p>Brightness comes from three things:
 *
 * <ul>
 *   <li><b>Face classes.</b> Up faces get full brightness, south and east faces less.</li>
 *   <li><b>Crowding.</b> Every face is darkened for each filled cell around its free side.</li>
 *   <li><b>The roof shadow.</b> Faces under a filled cell of their column drop further.</li>
 * </ul>
 *
 * <p>Small renders plot one pixel per cell instead of drawing polygons.</p>
 *
 * <p>Pure ARGB int arithmetic: {@link #render} is handed the cell colours through a
 * {@link Colors} accessor.</p>
 */
public final class IsoThumbnail {
    /** Brightness of up, south and east faces. */
    private static final float TOP = 1.0F;
    private static final float SOUTH = 0.8F;
    private static final float EAST = 0.62F;
    /** Brightness lost per filled neighbour around a face. */
    private static final float CROWD = 0.075F;
    /** How far a roof over the face lowers it again. */
    private static final float UNDER = 0.72F;

    private IsoThumbnail() {
    }

    /**
     * Renders one build to ARGB at {@code w}x{@code h}, fully transparent outside the silhouette.
     *
     * @param sx       build size in X
     * @param sy       build size in Y
     * @param sz       build size in Z
     * @param colors   dense colour grid; {@code colors.at(x, y, z)} is {@code 0} for an empty cell
     * @param w        output width in pixels
     * @param h        output height in pixels
     * @return the {@code (0xAARRGGBB)} pixels, length {@code w * h}, row-major
     */
    public static int[] render(int sx, int sy, int sz, Colors colors, int w, int h) {
        // Zeroed ints are fully transparent, so every early return yields a blank image.
        int[] pixels = new int[w * h];
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            return pixels;
        }
        // Pass 1: per column, one past the highest filled cell (0 = empty), plus the filled bounds
        // for framing.
        int minX = sx;
        int minY = sy;
        int minZ = sz;
        int maxX = -1;
        int maxY = -1;
        int maxZ = -1;
        // Indexed z * sx + x. y rises in the outer loop, so the last write is the highest filled
        // cell. Storing y + 1 keeps 0 free to mean an empty column.
        int[] roof = new int[sx * sz];
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    if (colors.at(x, y, z) == 0) {
                        continue;
                    }
                    roof[z * sx + x] = y + 1;
                    if (x < minX) {
                        minX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (z < minZ) {
                        minZ = z;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                    if (z > maxZ) {
                        maxZ = z;
                    }
                }
            }
        }
        // maxX stays -1 only if no cell was filled.
        if (maxX < 0) {
            return pixels; // empty build: nothing to frame
        }

        int bx = maxX - minX + 1;
        int by = maxY - minY + 1;
        int bz = maxZ - minZ + 1;
        // Projected, the build spans (bx + bz) cells across and (bx + bz) / 2 + by down. This fits
        // the larger of the two into the image minus a 2-pixel margin on each side. Example: bx =
        // by = bz = 4 at 68x68 gives min(64 / 8, 64 / 8) = 8 pixels per cell.
        float scale = Math.min((float) (w - 4) / (bx + bz), (h - 4) / ((bx + bz) / 2.0F + by));
        float uMin = -bz * scale;
        float uMax = bx * scale;
        float vMin = -by * scale;
        float vMax = (bx + bz) * scale / 2.0F;
        // Centres the projected extent. Subtracting uMin moves the leftmost corner, at u = -bz *
        // scale, off negative coordinates.
        float offX = (w - (uMax - uMin)) / 2.0F - uMin;
        float offY = (h - (vMax - vMin)) / 2.0F - vMin;

        // Pass 2: each filled cell's exposed faces are drawn; a pixel keeps the colour with the
        // highest order key, so nearer cells cover farther ones in both rasterisers.
        int[] order = new int[w * h];
        // Every key is at least 0, so the first write to a pixel always lands.
        Arrays.fill(order, Integer.MIN_VALUE);
        // Below 1.5 pixels per cell, each cell is plotted as one point instead of polygons.
        boolean polygon = scale >= 1.5F;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    int c = colors.at(x, y, z);
                    if (c == 0) {
                        continue;
                    }
                    // Only up, south and east faces face the viewer. At the filled bounds nothing
                    // lies beyond, and the short-circuit keeps colors.at inside the grid.
                    boolean top = y == maxY || colors.at(x, y + 1, z) == 0;
                    boolean south = z == maxZ || colors.at(x, y, z + 1) == 0;
                    boolean east = x == maxX || colors.at(x + 1, y, z) == 0;
                    if (!top && !south && !east) {
                        continue;
                    }
                    // Distance from the min corner along all three axes. A larger sum is nearer
                    // the viewer, e.g. (1,0,0) with key 1 covers (0,0,0) with key 0.
                    int key = (x - minX) + (y - minY) + (z - minZ);
                    if (!polygon) {
                        // The ±0.5 terms cancel. The point is the projection of the top face's
                        // centre (x + 0.5, y + 1, z + 0.5).
                        float tx = offX + ((x - minX) + 0.5F - (z - minZ) - 0.5F) * scale;
                        float ty = offY + ((x - minX) + (z - minZ) + 1) * scale / 2.0F
                                - (y - minY + 1) * scale;
                        // One pixel shows one face: up if exposed, else south, else east.
                        float factor = top ? TOP * light(colors, roof, sx, sy, sz, x, y + 1, z, 0)
                                : south ? SOUTH * light(colors, roof, sx, sy, sz, x, y, z + 1, 2)
                                : EAST * light(colors, roof, sx, sy, sz, x + 1, y, z, 1);
                        plot(pixels, order, w, h, Math.round(tx), Math.round(ty), key, shade(c, factor));
                        continue;
                    }
                    if (top) {
                        // light is given the free cell beyond the face, here the one above, not
                        // the cell itself.
                        float factor = TOP * light(colors, roof, sx, sy, sz, x, y + 1, z, 0);
                        quad(pixels, order, w, h, key, shade(c, factor), scale, offX, offY,
                                x - minX, y - minY + 1, z - minZ,
                                x - minX + 1, y - minY + 1, z - minZ,
                                x - minX + 1, y - minY + 1, z - minZ + 1,
                                x - minX, y - minY + 1, z - minZ + 1);
                    }
                    if (south) {
                        float factor = SOUTH * light(colors, roof, sx, sy, sz, x, y, z + 1, 2);
                        quad(pixels, order, w, h, key, shade(c, factor), scale, offX, offY,
                                x - minX, y - minY, z - minZ + 1,
                                x - minX + 1, y - minY, z - minZ + 1,
                                x - minX + 1, y - minY + 1, z - minZ + 1,
                                x - minX, y - minY + 1, z - minZ + 1);
                    }
                    if (east) {
                        float factor = EAST * light(colors, roof, sx, sy, sz, x + 1, y, z, 1);
                        quad(pixels, order, w, h, key, shade(c, factor), scale, offX, offY,
                                x - minX + 1, y - minY, z - minZ,
                                x - minX + 1, y - minY + 1, z - minZ,
                                x - minX + 1, y - minY + 1, z - minZ + 1,
                                x - minX + 1, y - minY, z - minZ + 1);
                    }
                }
            }
        }
        return pixels;
    }

    /**
     * Brightness in [0,1] for the face at cell ({@code fx,fy,fz}) looking out along {@code axis}
     * (0 = up, 1 = east, 2 = south): the crowding term, plus the roof shadow.
     */
    private static float light(Colors colors, int[] roof, int sx, int sy, int sz,
                               int fx, int fy, int fz, int axis) {
        int crowd = 0;
        // The 3x3 on the free side, corners included.
        for (int da = -1; da <= 1; da++) {
            for (int db = -1; db <= 1; db++) {
                // The centre is the free cell itself, which is empty for an exposed face.
                if (da == 0 && db == 0) {
                    continue;
                }
                // Up faces sample the x/z plane; east faces sample z (da) and y (db); south faces
                // sample x (da) and y (db).
                int x = fx + (axis == 0 ? da : axis == 2 ? da : 0);
                int y = fy + (axis == 0 ? 0 : db);
                int z = fz + (axis == 0 ? db : axis == 1 ? da : 0);
                if (x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz
                        && colors.at(x, y, z) != 0) {
                    crowd++;
                }
            }
        }
        // At most 8 neighbours, so b ranges from 1 down to 0.4. Example: 3 neighbours give 1 - 3 *
        // 0.075 = 0.775.
        float b = 1.0F - crowd * CROWD;
        // A filled cell above the face's free cell in the same column puts it in shadow.
        boolean underside = fx >= 0 && fz >= 0 && fx < sx && fz < sz && fy < roof[fz * sx + fx];
        return underside ? b * UNDER : b;
    }

    /**
     * Rasterises one face. The four corners always come in a ring, so the quad is convex and a
     * half-plane test over its bounding box is the whole rasteriser.
     */
    private static void quad(int[] pixels, int[] order, int w, int h, int key, int color, float scale,
                             float offX, float offY,
                             int a0x, int a0y, int a0z, int a1x, int a1y, int a1z,
                             int a2x, int a2y, int a2z, int a3x, int a3y, int a3z) {
        float[] cx = new float[]{u(a0x, a0z, scale, offX), u(a1x, a1z, scale, offX),
                u(a2x, a2z, scale, offX), u(a3x, a3z, scale, offX)};
        float[] cy = new float[]{v(a0x, a0y, a0z, scale, offY), v(a1x, a1y, a1z, scale, offY),
                v(a2x, a2y, a2z, scale, offY), v(a3x, a3y, a3z, scale, offY)};
        // Bounding box of the four projected corners, widened to whole pixels and then clamped to
        // the image below.
        int x0 = (int) Math.floor(Math.min(Math.min(cx[0], cx[1]), Math.min(cx[2], cx[3])));
        int x1 = (int) Math.ceil(Math.max(Math.max(cx[0], cx[1]), Math.max(cx[2], cx[3])));
        int y0 = (int) Math.floor(Math.min(Math.min(cy[0], cy[1]), Math.min(cy[2], cy[3])));
        int y1 = (int) Math.ceil(Math.max(Math.max(cy[0], cy[1]), Math.max(cy[2], cy[3])));
        for (int py = Math.max(0, y0); py <= Math.min(h - 1, y1); py++) {
            for (int px = Math.max(0, x0); px <= Math.min(w - 1, x1); px++) {
                // Sampled at the pixel centre.
                if (inside(cx, cy, px + 0.5F, py + 0.5F)) {
                    plot(pixels, order, w, h, px, py, key, color);
                }
            }
        }
    }

    /** Projects a cell-space corner ({@code x, z}) to the screen X axis. */
    private static float u(int x, int z, float scale, float offX) {
        return offX + (x - z) * scale;
    }

    /** Projects a cell-space corner ({@code x, y, z}) to the screen Y axis. */
    private static float v(int x, int y, int z, float scale, float offY) {
        return offY + (x + z) * scale / 2.0F - y * scale;
    }

    /** Whether the point lies inside the convex quad (all edge cross products one sign). */
    private static boolean inside(float[] cx, float[] cy, float px, float py) {
        boolean pos = false;
        boolean neg = false;
        for (int i = 0; i < 4; i++) {
            // & 3 wraps corner 3 back to corner 0 to close the ring.
            int j = (i + 1) & 3;
            float cross = (cx[j] - cx[i]) * (py - cy[i]) - (cy[j] - cy[i]) * (px - cx[i]);
            // A zero cross product counts for neither sign, so points on an edge are inside. The
            // test accepts either winding.
            if (cross > 0.0F) {
                pos = true;
            } else if (cross < 0.0F) {
                neg = true;
            }
            if (pos && neg) {
                return false;
            }
        }
        return true;
    }

    /** Writes one opaque pixel, but never over something nearer. */
    private static void plot(int[] pixels, int[] order, int w, int h, int x, int y, int key, int color) {
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        int at = y * w + x;
        // Equal keys overwrite, so within one cell the face drawn later wins shared edge pixels.
        if (key < order[at]) {
            return;
        }
        order[at] = key;
        pixels[at] = color;
    }

    /** Scales an ARGB colour's RGB by {@code factor}, keeping it opaque. */
    private static int shade(int argb, float factor) {
        // Factor must stay within [0, 1] so each channel stays in 0..255. Factors here never
        // exceed 1. The input alpha is discarded.
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Per-cell colour source. Cells are {@code 0} when empty, otherwise an opaque ARGB.
     */
    @FunctionalInterface
    public interface Colors {
        /** Colour of cell ({@code x, y, z}), {@code 0} = empty. */
        int at(int x, int y, int z);
    }
}
