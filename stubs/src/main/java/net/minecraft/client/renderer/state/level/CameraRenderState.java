// Stand-in for the game's extracted camera state of a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum;
    public boolean initialized;
    public org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
    public org.joml.Matrix4f viewRotationMatrix = new org.joml.Matrix4f();
}
