// Stand-in for the game class net.minecraft.class_481 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_481 extends net.minecraft.class_465<net.minecraft.class_1703> {
}
