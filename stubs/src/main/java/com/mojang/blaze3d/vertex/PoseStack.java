// Stand-in for the game's pose stack: a stack of model matrices (with normals) that computes for real.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() { return stack.peek(); }

    public void pushPose() { stack.push(last().copy()); }

    public void popPose() { stack.pop(); }

    public boolean isEmpty() { return stack.size() == 1; }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
        // Equal negative factors, such as (-1,-1,-1), leave the normals unflipped here; the game
        // flips their sign.
        if (x != y || y != z) last().normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    /**
     * Normals stay unchanged here; the game also updates them when the matrix rotates or scales.
     */
    public void mulPose(Matrix4fc matrix) { last().pose.mul(matrix); }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }
}
