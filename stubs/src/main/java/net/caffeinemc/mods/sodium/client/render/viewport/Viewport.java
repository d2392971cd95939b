// Stand-in for the upstream Sodium viewport: camera position (transform), its section and orientation, with a simple frustum test.
package net.caffeinemc.mods.sodium.client.render.viewport;

import net.minecraft.class_4076;

public final class Viewport {
    private final CameraTransform transform;
    private final class_4076 chunkCoord;
    private final float yaw, pitch;

    public Viewport(double x, double y, double z, float yaw, float pitch) {
        this.transform = new CameraTransform(x, y, z);
        this.chunkCoord = class_4076.method_18676((int) Math.floor(x) >> 4, (int) Math.floor(y) >> 4, (int) Math.floor(z) >> 4);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public CameraTransform getTransform() { return this.transform; }
    public class_4076 getChunkCoord() { return this.chunkCoord; }
    public float getYaw() { return this.yaw; }
    public float getPitch() { return this.pitch; }

    /** A box lies in view when it is not wholly behind the camera's viewing plane. */
    public boolean isBoxVisible(int centerX, int centerY, int centerZ, float radius) {
        double yawR = Math.toRadians(this.yaw), pitchR = Math.toRadians(this.pitch);
        double fx = -Math.sin(yawR) * Math.cos(pitchR), fy = -Math.sin(pitchR), fz = Math.cos(yawR) * Math.cos(pitchR);
        double d = (centerX - this.transform.x) * fx + (centerY - this.transform.y) * fy + (centerZ - this.transform.z) * fz;
        return d >= -radius * Math.sqrt(3);
    }

    /** The camera's world position. */
    public static final class CameraTransform {
        public final double x, y, z;

        public CameraTransform(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
