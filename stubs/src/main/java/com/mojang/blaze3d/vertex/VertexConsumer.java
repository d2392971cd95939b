// Stand-in for blaze3d's vertex sink: builders chain a vertex's position, colour, normal and line width.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    default VertexConsumer setNormal(float x, float y, float z) { return this; }

    default VertexConsumer setLineWidth(float width) { return this; }

    default VertexConsumer setUv(float u, float v) { return this; }

    default VertexConsumer setLight(int packedLight) { return this; }

    default VertexConsumer setOverlay(int packedOverlay) { return this; }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        var v = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    /** One full vertex: position, colour, texture, overlay, light and normal. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    /** A baked quad's four corners, placed by the pose, in the instance's colour and light. */
    default void putBakedQuad(PoseStack.Pose pose, net.minecraft.client.resources.model.geometry.BakedQuad quad, QuadInstance instance) {
        for (int i = 0; i < 4; i++) {
            var p = quad.position(i);
            addVertex(pose, p.x(), p.y(), p.z()).setColor(instance.color()).setLight(instance.lightCoords()).setOverlay(instance.overlayCoords());
        }
    }
}
