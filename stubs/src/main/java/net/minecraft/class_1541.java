// Stand-in for the game class net.minecraft.class_1541 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1541 extends class_1297 {
    protected class_1541() { super(null); }
    public int method_6969() { return 80; }
}
