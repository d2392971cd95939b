// Stand-in for the game class net.minecraft.class_1293 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> effect;
    private final int duration, amplifier;

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier;
    }

    public net.minecraft.class_6880<net.minecraft.class_1291> method_5579() { return effect; }
    /** Whether it never runs out. */
    public boolean method_48559() { return duration == -1; }
    /** Ticks left. */
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
}
