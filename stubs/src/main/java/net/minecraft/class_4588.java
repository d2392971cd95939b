// Stand-in for the game class net.minecraft.class_4588 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_4588 {
    /** Adds a vertex at a position; the stand-in draws nothing. */
    public class_4588 method_22918(org.joml.Matrix4f pose, float x, float y, float z) { return this; }
    public class_4588 method_22913(float u, float v) { return this; }
    public class_4588 method_39415(int argb) { return this; }
}
