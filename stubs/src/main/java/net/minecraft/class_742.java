// Stand-in for the game class net.minecraft.class_742 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_742 extends net.minecraft.class_1309 {
    protected class_742() { super((java.util.UUID) null);}
    public java.lang.Object method_6068() { return null; }
    public net.minecraft.class_8685 method_52814() { return null; }
    public java.lang.Object method_74091(java.lang.Object a0) { return null; }
    public boolean method_5739(java.lang.Object a0) { return false; }
}
