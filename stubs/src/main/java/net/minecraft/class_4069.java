// Stand-in for the game class net.minecraft.class_4069 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_4069 {
    public net.minecraft.class_364 method_25396() { return null; }

}
