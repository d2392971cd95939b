// Stand-in for the game class net.minecraft.class_1702 (the player's hunger) under intermediary names: food level and saturation, set by the start and tests.
package net.minecraft;

public class class_1702 {
    public int foodLevel = 20;
    public float saturation = 5.0F;

    public int method_7586() { return foodLevel; }
    public float method_7589() { return saturation; }
}
