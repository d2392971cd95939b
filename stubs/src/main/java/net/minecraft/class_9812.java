// Stand-in for the game class net.minecraft.class_9812 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9812 {
    private final net.minecraft.class_2561 reason;

    public class_9812(net.minecraft.class_2561 reason) { this.reason = reason; }
    /** Why the connection ended. */
    public net.minecraft.class_2561 comp_2853() { return reason; }
}
