// Stand-in for the game class net.minecraft.class_9288 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9288 extends net.minecraft.class_9290 {
    public java.util.stream.Stream<net.minecraft.class_1799> method_57489() { return null; }
}
