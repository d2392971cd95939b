// Stand-in for the game class net.minecraft.class_1753 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1753 extends net.minecraft.class_1792 {
    /** A bow item of this id. */
    public class_1753(String name) { super(name); }
}
