// Stand-in for the game class net.minecraft.class_1303 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1303 extends net.minecraft.class_1297 {
    protected class_1303() { super((java.util.UUID) null);}
}
