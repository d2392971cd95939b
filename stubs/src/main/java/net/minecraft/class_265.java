// Stand-in for the game class net.minecraft.class_265 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_265 {
    public boolean method_1110() { return false; }
    public net.minecraft.class_238 method_1107() { return null; }
}
