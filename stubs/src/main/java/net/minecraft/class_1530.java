// Stand-in for the game class net.minecraft.class_1530 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1530 extends net.minecraft.class_1297 {
    protected class_1530() { super((java.util.UUID) null);}
}
