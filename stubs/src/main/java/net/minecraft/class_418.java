// Stand-in for the game class net.minecraft.class_418 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_418 extends net.minecraft.class_437 {
}
