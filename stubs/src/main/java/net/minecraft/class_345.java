// Stand-in for the game class net.minecraft.class_345 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_345 {
    public net.minecraft.class_2561 method_5414() { return null; }
}
