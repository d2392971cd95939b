// Stand-in for the game's camera: where the eye is and where it looks; each client tick and frame put it at the viewed
// entity's eye while nothing else has placed it.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 64 + 1.62, 0);
    private float xRot;
    private float yRot;

    public Vec3 position() { return position; }

    public float xRot() { return xRot; }

    public float yRot() { return yRot; }

    public void set(Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
    }
}
