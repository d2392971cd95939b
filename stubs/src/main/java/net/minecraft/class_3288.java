// Stand-in for the game class net.minecraft.class_3288 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3288 {
    public java.lang.String method_14463() { return null; }
    public net.minecraft.class_2561 method_14457() { return null; }
    public net.minecraft.class_3281 method_14460() { return null; }
    public net.minecraft.class_2561 method_14459() { return null; }
    public boolean method_14464() { return false; }
    public net.minecraft.class_3262 method_14458() { return null; }
}
