// Stand-in for the game class net.minecraft.class_4264 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_4264 extends class_339 {
}
