package com.brivezo.client.edit;

/**
 * Move-mode rules as pure logic: map a look vector to a nudge direction,
 * resize a selection from one of its corners, and report which side a ray
 * points at. No Minecraft types.
 */
public final class MoveNudge {
    /** Degrees of padding for sides facing away from the eye. */
    private static final double BEHIND_DEGREES = 2.0;

    /** Degrees of advantage the currently aimed side keeps over the others. */
    private static final double KEEP_DEGREES = 1.5;

    private MoveNudge() {
    }

    public enum Dir { FORWARD, BACK, LEFT, RIGHT, UP, DOWN }

    /**
     * The unit nudge along the dominant axis of the look vector, pointing
     * {@code away} from the viewer or toward it.
     */
    public static int[] alongLook(double lookX, double lookY, double lookZ, boolean away) {
        // The sign flips the nudge toward the viewer when away is false. A zero look vector gives
        // an all-zero nudge because signum(0) is 0.
        int s = away ? 1 : -1;
        double ax = Math.abs(lookX);
        double ay = Math.abs(lookY);
        double az = Math.abs(lookZ);
        // Ties go to the vertical axis, then to X over Z. A look of (0.6, 0.6, 0.5) nudges along
        // Y, and (0.5, 0.2, 0.5) nudges along X.
        if (ay >= ax && ay >= az) {
            return new int[] {0, s * (int) Math.signum(lookY), 0};
        }
        if (ax >= az) {
            return new int[] {s * (int) Math.signum(lookX), 0, 0};
        }
        return new int[] {0, 0, s * (int) Math.signum(lookZ)};
    }

    /**
     * Drags one corner of a selection box by {@code d}. The corner is the
     * low-or-high extreme on each axis per the low bits of {@code corner}.
     * A corner is never dragged past its opposite: it stops there.
     */
    public static void moveCorner(int[] lo, int[] hi, int corner, int[] d) {
        for (int axis = 0; axis < 3; axis++) {
            // Bit 0 picks the X end, bit 1 the Y end and bit 2 the Z end, and a set bit means the
            // high end. Corner 5 is high X, low Y, high Z.
            if (((corner >> axis) & 1) == 1) {
                // The clamp keeps hi at or above lo, so the inclusive box stays at least one block
                // thick. With lo=3, hi=4 and d=-5, hi becomes 3.
                hi[axis] = Math.max(lo[axis], hi[axis] + d[axis]);
            } else {
                lo[axis] = Math.min(hi[axis], lo[axis] + d[axis]);
            }
        }
    }

    /**
     * The side of a block-aligned box the ray {@code dir} from {@code from}
     * points at most directly: the side whose centre lies at the smallest
     * angle from the ray. {@code current} keeps an advantage of
     * {@link #KEEP_DEGREES}, so the highlight cannot flicker between two
     * near-equal sides.
     *
     * <p>Sides facing away from the eye get {@link #BEHIND_DEGREES} of
     * padding, so a near side wins over a far one.
     */
    public static int aimedSide(double[] from, double[] dir, int[] lo, int[] hi, int current) {
        double len = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        int best = 0;
        double bestAg = Double.MAX_VALUE;
        for (int s = 0; s < 6; s++) {
            // Sides are numbered axis*2 plus 1 for the high side: 0 is low X, 1 high X, up to 5
            // high Z.
            int axis = s / 2;
            boolean hiSide = (s & 1) == 1;
            // the side rectangle's centre; the box is block-aligned, so this
            // is the face centre
            double[] c = {(lo[0] + hi[0] + 1) / 2.0, (lo[1] + hi[1] + 1) / 2.0,
                    (lo[2] + hi[2] + 1) / 2.0};
            // Bounds are inclusive block coordinates, so the high face lies at hi+1. With lo=2 and
            // hi=4 the faces are at 2 and 5, and the centre is at 3.5.
            c[axis] = hiSide ? hi[axis] + 1.0 : lo[axis];
            double tx = c[0] - from[0];
            double ty = c[1] - from[1];
            double tz = c[2] - from[2];
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // An eye sitting on the face centre counts as looking straight at it.
            double cos = tl < 1e-6 ? 1.0
                    : (tx * dir[0] + ty * dir[1] + tz * dir[2]) / (tl * len);
            // The clamp keeps rounding just past ±1 from turning acos into NaN.
            double ag = Math.toDegrees(Math.acos(Math.clamp(cos, -1.0, 1.0)));
            // the padding keeps a far side from winning a tie against a near one
            boolean facesYou = hiSide ? from[axis] > c[axis] : from[axis] < c[axis];
            if (!facesYou) {
                ag += BEHIND_DEGREES;
            }
            // A current value outside 0..5 matches no side and gets no advantage.
            if (s == current) {
                ag -= KEEP_DEGREES;
            }
            if (ag < bestAg) {
                bestAg = ag;
                best = s;
            }
        }
        return best;
    }

    /** The opposite side: {@code side} is high-or-low per its low bit. */
    public static int across(int side) {
        // Flipping the low bit swaps low and high on the same axis, so 4 and 5 map to each other.
        return side ^ 1;
    }

    /**
     * Drags one whole side of a selection box out ({@code out=true}) or in.
     * Dragging inward stops at the opposite side.
     */
    public static void moveSide(int[] lo, int[] hi, int side, boolean out) {
        int axis = side / 2;
        if (side % 2 == 1) {
            // Pulling a side inward stops when the box is one block thick.
            hi[axis] = Math.max(lo[axis], hi[axis] + (out ? 1 : -1));
        } else {
            lo[axis] = Math.min(hi[axis], lo[axis] + (out ? -1 : 1));
        }
    }

    /**
     * Whether pushing {@code side} out runs AWAY from the eye, given the
     * eye's coordinate on that side's axis.
     */
    public static boolean outIsAway(int side, int[] lo, int[] hi, double eye) {
        int axis = side / 2;
        // The high face lies at hi+1. With hi=10, an eye at 5 gives true (away) and an eye at 12
        // gives false.
        return side % 2 == 1 ? eye <= hi[axis] + 1 : eye >= lo[axis];
    }

    /**
     * The unit direction for {@code dir} relative to the look yaw, snapped
     * to the dominant horizontal axis; UP and DOWN are straight vertical.
     */
    public static int[] facing(float yawDegrees, Dir dir) {
        if (dir == Dir.UP) {
            return new int[] {0, 1, 0};
        }
        if (dir == Dir.DOWN) {
            return new int[] {0, -1, 0};
        }
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 looks along +Z and yaw 90 along -X. At exact diagonals the magnitudes tie and Z
        // wins.
        double lx = -Math.sin(yaw);
        double lz = Math.cos(yaw);
        int nx = 0;
        int nz = 0;
        if (Math.abs(lx) > Math.abs(lz)) {
            nx = lx > 0 ? 1 : -1;
        } else {
            nz = lz > 0 ? 1 : -1;
        }
        return switch (dir) {
            case FORWARD -> new int[] {nx, 0, nz};
            case BACK -> new int[] {-nx, 0, -nz};
            // Left of forward (nx, nz) is (nz, -nx). Forward +Z gives left +X, and right is its
            // negation.
            case LEFT -> new int[] {nz, 0, -nx};
            case RIGHT -> new int[] {-nz, 0, nx};
            // Only UP or DOWN could land here, and both were returned above.
            default -> new int[] {0, 0, 0};
        };
    }
}
