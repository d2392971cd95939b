// Stand-in for the game class net.minecraft.class_1665 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1665 extends net.minecraft.class_1297 {
    protected class_1665() { super((java.util.UUID) null);}
    public net.minecraft.class_1297 method_24921() { return null; }
    public net.minecraft.class_243 method_18798() { return null; }
}
