package net.caffeinemc.mods.sodium.client.smoothgl.perceptual;

/**
 * The camera as the player sees it between two ticks: the player's position and rotation of the
 * last tick (the baseline) plus the raw mouse movement that arrived since.
 */
public final class CameraState {

    /** Degrees of rotation per pixel of mouse movement at the default sensitivity. */
    static final double DEGREES_PER_PIXEL = 0.15;

    private double baseX, baseY, baseZ;
    private float baseYaw, basePitch;
    private double mouseDx, mouseDy;

    /** A new tick: the player's rotation already holds the mouse movement so far, so it is cleared. */
    public synchronized void updateBaseline(double x, double y, double z, float yaw, float pitch) {
        this.baseX = x;
        this.baseY = y;
        this.baseZ = z;
        this.baseYaw = yaw;
        this.basePitch = pitch;
        this.mouseDx = 0.0;
        this.mouseDy = 0.0;
    }

    /** Raw cursor movement in pixels, from the cursor callback. */
    public synchronized void accumulateMouseDelta(double dx, double dy) {
        this.mouseDx += dx;
        this.mouseDy += dy;
    }

    public synchronized double x() { return this.baseX; }
    public synchronized double y() { return this.baseY; }
    public synchronized double z() { return this.baseZ; }

    /** Baseline yaw turned by the mouse movement since the tick. */
    public synchronized float yaw() {
        return (float) (this.baseYaw + this.mouseDx * DEGREES_PER_PIXEL);
    }

    /** Baseline pitch turned by the mouse movement since the tick, kept within -90..90. */
    public synchronized float pitch() {
        return (float) Math.max(-90.0, Math.min(90.0, this.basePitch + this.mouseDy * DEGREES_PER_PIXEL));
    }
}
