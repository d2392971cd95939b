// Stand-in for the game class net.minecraft.class_9799 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9799 {
    public class_9799(int a0) {}
    protected class_9799() {}
}
