// Stand-in for the game class net.minecraft.class_9288 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9288 extends net.minecraft.class_9290 {
    /** The container's stacks, by slot. */
    private final java.util.List<net.minecraft.class_1799> stacks;
    public class_9288() { this(java.util.List.of()); }
    public class_9288(java.util.List<net.minecraft.class_1799> stacks) { this.stacks = stacks; }
    public java.util.stream.Stream<net.minecraft.class_1799> method_57489() { return stacks.stream(); }
}
