// Stand-in for the game class net.minecraft.class_320 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_320 {
    public class_320(java.lang.String a0, java.util.UUID a1, java.lang.String a2, java.util.Optional<java.lang.Object> a3, java.util.Optional<java.lang.Object> a4) {}
    protected class_320() {}
    public java.lang.String method_1676() { return null; }
    public java.util.UUID method_44717() { return null; }
}
