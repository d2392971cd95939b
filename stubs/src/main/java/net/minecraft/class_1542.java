// Stand-in for the game class net.minecraft.class_1542 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1542 extends net.minecraft.class_1297 {
    protected class_1542() { super((java.util.UUID) null);}
    public boolean method_24828() { return false; }
    public boolean method_5799() { return false; }
}
