// Stand-in for the game class net.minecraft.class_11239 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11239<T> {
    public class_11239(net.minecraft.class_4597.class_4598 a0) {}
    protected class_11239() {}
}
