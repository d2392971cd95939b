package com.brivezo.schematic;

/** Pose of one schematic's preview in the world.
 *
 * <p>{@link #version} ticks on every change, so caches can key off that counter rather
 * than off the pose fields.
 */
public final class Placement {

    /**
     * Rotation snapped to the four axis-aligned turns a schematic can sit at -- 0,
     * 90, 180 or 270 degrees.
     */
    public enum Rotation {
        /**
         * degrees and turned work from ordinal(), so these constants must stay in clockwise order
         * starting at zero.
         */
        NONE, CW_90, CW_180, CW_270;

        /** The turn in degrees this rotation represents. */
        public int degrees() {
            return ordinal() * 90;
        }

        /** This rotation advanced by {@code quarterTurns} clockwise (negative = ccw). */
        public Rotation turned(int quarterTurns) {
            // floorMod keeps negative sums in range: CW_90.turned(-2) is floorMod(-1, 4) = 3,
            // which is CW_270.
            return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
        }

        /** Nearest supported snap for an angle in degrees. */
        public static Rotation ofDegrees(double degrees) {
            // Halves round up: 45 gives CW_90 and -45 gives NONE, while 405 rounds to 5 and wraps
            // to CW_90.
            return values()[Math.floorMod((int) Math.round(degrees / 90.0), 4)];
        }
    }

    public int originX;
    public int originY;
    public int originZ;
    public Rotation rotation = Rotation.NONE;

    /** Mirror flag of the pose. */
    public boolean flipped;

    /** Bumped whenever the pose actually changes. */
    private int version;

    /**
     * Bumps <em>only</em> when the pose changes which blocks sit where -- rotate or flip,
     * never a move.
     */
    private int shapeVersion;

    /** Move/rotate/flip lock. */
    private boolean locked;

    /** Rotation/flip lock: origin edits still pass. */
    private boolean orientationFixed;

    public Placement() {
    }

    public Placement(int originX, int originY, int originZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    /** Current pose revision, including moves. */
    public int version() {
        return version;
    }

    /** Revision of the <em>geometry</em> half of the pose only — bumps on rotate or flip, but
     *  not on a move. */
    public int shapeVersion() {
        return shapeVersion;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Orientation lock. Distinct from {@link #isLocked()}, which freezes moves as well; this
     * freezes only rotation and flip. {@code false} is the default.
     */
    public void setOrientationFixed(boolean fixed) {
        this.orientationFixed = fixed;
    }

    public boolean isOrientationFixed() {
        return orientationFixed;
    }

    /** Moves the origin unless the pose is locked. */
    public void setOrigin(int x, int y, int z) {
        // Only the full lock stops a move; an orientation-fixed pose can still be moved.
        if (locked) return;
        applyOrigin(x, y, z);
    }

    /** Rotate 90° clockwise. Ignored while locked or orientation-fixed. */
    public void rotateClockwise() {
        setRotation(rotation.turned(1));
    }

    /** Ignored while locked or orientation-fixed. */
    public void setRotation(Rotation next) {
        if (locked || orientationFixed) return;
        applyRotation(next);
    }

    public void setFlipped(boolean value) {
        if (locked || orientationFixed) return;
        applyFlipped(value);
    }

    public void toggleFlip() {
        setFlipped(!flipped);
    }

    /**
     * Authoritative adopt — origin + rotation + flip in one call, bypassing both locks.
     */
    public void applyAuthoritative(int x, int y, int z, Rotation rotation, boolean flipped) {
        // Each part bumps version on its own, so one call can raise it by up to three; only
        // rotation and flip touch shapeVersion.
        applyOrigin(x, y, z);
        applyRotation(rotation);
        applyFlipped(flipped);
    }

    private void applyOrigin(int x, int y, int z) {
        // An unchanged value returns before the bump, so callers can re-apply a pose without
        // invalidating caches keyed on version.
        if (x == originX && y == originY && z == originZ) return;
        originX = x;
        originY = y;
        originZ = z;
        version++;
        Changes.bump();
    }

    private void applyRotation(Rotation next) {
        // Null is ignored and leaves the current rotation in place.
        if (next == null || next == rotation) return;
        rotation = next;
        version++;
        Changes.bump();
        shapeVersion++;
    }

    private void applyFlipped(boolean value) {
        if (value == flipped) return;
        flipped = value;
        version++;
        Changes.bump();
        shapeVersion++;
    }
}
