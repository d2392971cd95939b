// Stand-in for the matrix stack (MatrixStack) under intermediary names: a stack of JOML pose matrices.
package net.minecraft;

public class class_4587 {
    private final java.util.ArrayDeque<class_4665> stack = new java.util.ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new org.joml.Matrix4f()));
    }

    /** Pushes a copy of the top. */
    public void method_22903() { stack.push(new class_4665(new org.joml.Matrix4f(stack.peek().method_23761()))); }
    public void method_22909() { stack.pop(); }
    public void method_46416(float x, float y, float z) { stack.peek().method_23761().translate(x, y, z); }
    public void method_22905(float x, float y, float z) { stack.peek().method_23761().scale(x, y, z); }
    public void method_22907(org.joml.Quaternionf q) { stack.peek().method_23761().rotate(q); }
    public class_4665 method_23760() { return stack.peek(); }

    /** One pose: its matrix. */
    public static final class class_4665 {
        private final org.joml.Matrix4f pose;

        class_4665(org.joml.Matrix4f pose) { this.pose = pose; }

        public org.joml.Matrix4f method_23761() { return pose; }
    }
}
