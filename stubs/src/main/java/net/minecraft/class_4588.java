// Stand-in for the game class net.minecraft.class_4588 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_4588 {
    public java.lang.Object method_22918(org.joml.Matrix4f a0, float a1, float a2, float a3) { return null; }
}
