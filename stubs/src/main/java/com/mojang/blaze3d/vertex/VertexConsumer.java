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
}
