// Stand-in for the matrix stack (MatrixStack) under intermediary names.
package net.minecraft;

public class class_4587 {
    public void method_22903() {}
    public void method_46416(float a0, float a1, float a2) {}
    public void method_22905(float a0, float a1, float a2) {}
    public void method_22909() {}
    public java.lang.Object method_22907(org.joml.Quaternionf a0) { return null; }
    public java.lang.Object method_23760() { return null; }

}
