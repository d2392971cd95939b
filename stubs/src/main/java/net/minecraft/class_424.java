// Stand-in for the game class net.minecraft.class_424 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_424 extends net.minecraft.class_437 {
    public class_424() {}
    /** A screen showing a message (saving, connecting, ...). */
    public class_424(net.minecraft.class_2561 message) { super(message); }
}
