// Stand-in for the game class net.minecraft.class_9296 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9296 {
    public static double method_74889(java.lang.String a0) { return 0; }
}
