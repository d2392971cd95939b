// Stand-in for the game class net.minecraft.class_490 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_490 extends net.minecraft.class_465<net.minecraft.class_1703> {
}
