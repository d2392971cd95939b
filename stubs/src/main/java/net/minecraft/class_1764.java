// Stand-in for the game class net.minecraft.class_1764 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1764 extends net.minecraft.class_1792 {
    /** A crossbow item of this id. */
    public class_1764(String name) { super(name); }

    /** The ticks a crossbow takes to pull: 25 (no quick charge in the stand-in). */
    public static int method_7775(net.minecraft.class_1799 a0, java.lang.Object a1) { return 25; }
}
