// Stand-in for the game class net.minecraft.class_10055 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_10055 extends net.minecraft.class_10034 {
    public int field_53528;
    public boolean field_53542;
}
