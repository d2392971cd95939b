// Stand-in for the game class net.minecraft.class_9960 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9960 {
    /** Only the main frame buffer. */
    public static final java.util.Set<class_2960> field_53902 = java.util.Set.of(class_2960.method_60656("main"));
}
