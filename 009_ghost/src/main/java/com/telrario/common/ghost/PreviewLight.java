package com.telrario.common.ghost;

/**
 * Per-cell corner light for preview draws: sky light falling from above and
 * the preview's own emission, both spread through the preview's opacity grid,
 * then averaged per quad corner with ambient occlusion.
 */
public final class PreviewLight {

    /** Array cap; larger boxes get no light grid. */
    static final long MAX_CELLS = 32_000_000L;

    /** Upper bound on forward/backward sweep pairs when spreading light. */
    private static final int MAX_SWEEPS = 6;

    /** Weight of a solid neighbour in a corner's crowding factor. */
    private static final float CROWDED = 0.2f;

    /** Floor for a corner's brightness. */
    private static final float DARKEST = 0.22f;

    private final int w;
    private final int h;
    private final int l;
    private final byte[] opacity;
    private final byte[] sky;
    private final byte[] block;

    private PreviewLight(int w, int h, int l, byte[] opacity, byte[] sky, byte[] block) {
        this.w = w;
        this.h = h;
        this.l = l;
        this.opacity = opacity;
        this.sky = sky;
        this.block = block;
    }

    /** Cell queries relative to the preview origin; levels 0..15. */
    public interface Cells {

        /** Opacity 0..15 — 15 fully blocks light, 0 is clear. */
        int opacity(int x, int y, int z);

        /** Self-emitted light 0..15. */
        int emission(int x, int y, int z);
    }

    /**
     * Propagate a footprint's sky light and self-emission, or {@code null}
     * when the box is degenerate or too large to array (above
     * {@link #MAX_CELLS}).
     */
    public static PreviewLight compute(int w, int h, int l, Cells cells) {
        // The volume is computed in long before the cap check to avoid int overflow. For example,
        // 1000³ = 1e9 exceeds the cap and gives null. At the cap, the three byte arrays take about
        // 96 MB.
        long volume = (long) w * h * l;
        if (w <= 0 || h <= 0 || l <= 0 || volume > MAX_CELLS) {
            return null;
        }
        // Fits in an int because the volume is at most MAX_CELLS.
        int n = (int) volume;
        byte[] opacity = new byte[n];
        byte[] sky = new byte[n];
        byte[] block = new byte[n];
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    // Layout is y-major, then z, then x. index() and relax's neighbour offsets (±1
                    // for x, ±w for z, ±w*l for y) depend on this order.
                    int i = (y * l + z) * w + x;
                    // Clamping keeps each value in 0..15, so the signed bytes never go negative.
                    opacity[i] = (byte) Math.max(0, Math.min(15, cells.opacity(x, y, z)));
                    block[i] = (byte) Math.max(0, Math.min(15, cells.emission(x, y, z)));
                }
            }
        }
        for (int z = 0; z < l; z++) {
            for (int x = 0; x < w; x++) {
                int level = 15;
                // Stops once the level reaches 0; lower cells keep the array's initial 0. For
                // example, opacities 0, 3, 15 from the top give sky 15, 12, 0.
                for (int y = h - 1; y >= 0 && level > 0; y--) {
                    int i = (y * l + z) * w + x;
                    level = Math.max(0, level - opacity[i]); // top-down: the air above is full-sky
                    sky[i] = (byte) level;
                }
            }
        }
        // Box edges read as open sky for sky light and as dark for emission.
        solveSpread(sky, opacity, w, h, l, 15);
        solveSpread(block, opacity, w, h, l, 0);
        return new PreviewLight(w, h, l, opacity, sky, block);
    }

    /**
     * Shade (0..255) for the quad corner at {@code (px, py, pz)} within cell
     * {@code (x, y, z)} on a face with normal {@code (nx, ny, nz)}.
     */
    public int corner(int x, int y, int z, int nx, int ny, int nz, float px, float py, float pz) {
        // The cell the corner gathers around: the quad's cell, or its
        // neighbour along the normal when the face lies on the cell boundary.
        int fx = x + (onEdge(nx, px) ? nx : 0);
        int fy = y + (onEdge(ny, py) ? ny : 0);
        int fz = z + (onEdge(nz, pz) ? nz : 0);

        // The corner's two in-face unit directions.
        int ax;
        int ay;
        int az;
        int bx;
        int by;
        int bz;
        // An x face spans y and z, a y face spans x and z, and a z face spans x and y. A
        // coordinate below 0.5 steps to the negative side.
        if (nx != 0) {
            ax = 0;
            ay = py < 0.5f ? -1 : 1;
            az = 0;
            bx = 0;
            by = 0;
            bz = pz < 0.5f ? -1 : 1;
        } else if (ny != 0) {
            ax = px < 0.5f ? -1 : 1;
            ay = 0;
            az = 0;
            bx = 0;
            by = 0;
            bz = pz < 0.5f ? -1 : 1;
        } else {
            ax = px < 0.5f ? -1 : 1;
            ay = 0;
            az = 0;
            bx = 0;
            by = py < 0.5f ? -1 : 1;
            bz = 0;
        }

        // When both side neighbours are solid the diagonal counts as solid too.
        boolean aSolid = solid(fx + ax, fy + ay, fz + az);
        boolean bSolid = solid(fx + bx, fy + by, fz + bz);
        boolean cornerOpen = !aSolid || !bSolid;
        boolean cSolid = !cornerOpen || solid(fx + ax + bx, fy + ay + by, fz + az + bz);

        int sum = 0;
        int open = 0;
        // Average the light of the open cells around the corner.
        if (!solid(fx, fy, fz)) {
            sum += level(fx, fy, fz);
            open++;
        }
        if (!aSolid) {
            sum += level(fx + ax, fy + ay, fz + az);
            open++;
        }
        if (!bSolid) {
            sum += level(fx + bx, fy + by, fz + bz);
            open++;
        }
        if (!cSolid) {
            sum += level(fx + ax + bx, fy + ay + by, fz + az + bz);
            open++;
        }
        // With no open cell the level is 0, though emission below can still raise it.
        float level = open == 0 ? 0f : (float) sum / (float) open;
        // A light-emitting cell brightens its own corners.
        level = Math.max(level, emission(x, y, z));
        // Each solid neighbour weighs CROWDED instead of 1: one gives 0.8,
        // a hard corner 0.4. Brightness itself is floored at DARKEST.
        float crowd = (1f + (aSolid ? CROWDED : 1f) + (bSolid ? CROWDED : 1f)
                + (cSolid ? CROWDED : 1f)) / 4f;
        // The DARKEST floor applies before crowding, so the minimum is 255 * 0.22 * 0.4 ≈ 22. Full
        // light with one solid neighbour gives 255 * 1 * 0.8 = 204.
        return Math.round(255f * Math.max(DARKEST, brightness(level)) * crowd);
    }

    /**
     * Maps a 0..15 light level to a 0..1 brightness: the curve
     * {@code f / (4 - 3f)} averaged with a cubic ease-out of it.
     */
    static float brightness(float level) {
        float f = Math.max(0f, Math.min(1f, level / 15f));
        // For example, f = 0.5 gives curved 0.2 and lifted 1 - 0.8³ = 0.488, so brightness is
        // 0.344. f = 0 gives 0 and f = 1 gives 1.
        float curved = f / (4f - 3f * f);
        float lifted = 1f - (1f - curved) * (1f - curved) * (1f - curved);
        return (curved + lifted) / 2f;
    }

    /** Scale a 0xRRGGBB color by a 0..255 light level. */
    public static int scale(int rgb, int corner) {
        // For example, 0xFF8040 at corner 128 gives red 128, green 64, blue 32. Any bits above RGB
        // are dropped.
        int red = ((rgb >> 16) & 0xFF) * corner / 255;
        int green = ((rgb >> 8) & 0xFF) * corner / 255;
        int blue = (rgb & 0xFF) * corner / 255;
        return (red << 16) | (green << 8) | blue;
    }

    private static boolean onEdge(int n, float p) {
        // A zero normal component is never on the edge. The tolerances absorb float error at 0 and
        // 1.
        return n > 0 ? p > 0.999f : n < 0 && p < 0.001f;
    }

    private static int clampLevel(int level) {
        return level < 0 ? 0 : (level > 15 ? 15 : level);
    }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < w && y < h && z < l;
    }

    private int index(int x, int y, int z) {
        return (y * l + z) * w + x;
    }

    private boolean solid(int x, int y, int z) {
        // Cells outside the box are never solid.
        return inside(x, y, z) && opacity[index(x, y, z)] >= 15;
    }

    /** Propagated light level (sky or self-emission, whichever is brighter); full outside the box. */
    private int level(int x, int y, int z) {
        if (!inside(x, y, z)) {
            // Full level outside the box, matching sky's outside value in solveSpread.
            return 15;
        }
        int i = index(x, y, z);
        return Math.max(sky[i], block[i]);
    }

    private int emission(int x, int y, int z) {
        return inside(x, y, z) ? block[index(x, y, z)] : 0;
    }

    /**
     * Spreads light through the grid with alternating forward and backward
     * sweeps, each cell taking its brightest neighbour minus its own loss,
     * until nothing changes or {@link #MAX_SWEEPS} rounds have run. Cells
     * beyond the box read as {@code outside}.
     */
    private static void solveSpread(byte[] grid, byte[] opacity, int w, int h, int l, int outside) {
        // Each forward/backward pair carries light along paths that run monotonically in the sweep
        // order. Paths that turn more often need more pairs than the cap allows.
        for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
            boolean changed = false;
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < l; z++) {
                    for (int x = 0; x < w; x++) {
                        changed |= relax(grid, opacity, w, h, l, x, y, z, outside);
                    }
                }
            }
            for (int y = h - 1; y >= 0; y--) {
                for (int z = l - 1; z >= 0; z--) {
                    for (int x = w - 1; x >= 0; x--) {
                        changed |= relax(grid, opacity, w, h, l, x, y, z, outside);
                    }
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private static boolean relax(
            byte[] grid,
            byte[] opacity,
            int w,
            int h,
            int l,
            int x,
            int y,
            int z,
            int outside
    ) {
        int i = (y * l + z) * w + x;
        // Loss is at least 1, so even clear cells dim light by one level per step.
        int loss = Math.max(1, opacity[i]);
        if (loss >= 15) {
            return false; // Opaque cells pass no light.
        }
        int best = x > 0 ? grid[i - 1] : outside;
        best = x + 1 < w ? Math.max(best, grid[i + 1]) : Math.max(best, outside);
        best = z > 0 ? Math.max(best, grid[i - w]) : Math.max(best, outside);
        best = z + 1 < l ? Math.max(best, grid[i + w]) : Math.max(best, outside);
        best = y > 0 ? Math.max(best, grid[i - w * l]) : Math.max(best, outside);
        best = y + 1 < h ? Math.max(best, grid[i + w * l]) : Math.max(best, outside);
        int lit = best - loss;
        // Levels only ever rise, so seeded values persist and each sweep pair either raises
        // something or ends the loop.
        if (lit <= grid[i]) {
            return false;
        }
        // lit is at most 14, since best ≤ 15 and loss ≥ 1.
        grid[i] = (byte) lit;
        return true;
    }
}
