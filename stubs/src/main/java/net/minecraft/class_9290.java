// Stand-in for the game class net.minecraft.class_9290 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9290 {
    public java.util.List<net.minecraft.class_2561> comp_2400() { return null; }
}
