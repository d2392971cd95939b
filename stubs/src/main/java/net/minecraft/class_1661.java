// Stand-in for the game class net.minecraft.class_1661 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1661 {
    /** 36 main slots (0-8 the hotbar), 4 armour slots and the offhand (40). */
    private final class_1799[] stacks = new class_1799[41];
    private int selected;

    public class_1661() { java.util.Arrays.fill(stacks, class_1799.field_8037); }

    public net.minecraft.class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037; }
    /** Puts a stack into a slot. */
    public void method_5447(int slot, class_1799 stack) { stacks[slot] = stack; }
    /** The selected hotbar slot. */
    public int method_67532() { return selected; }
    public int method_5439() { return stacks.length; }
    public void method_61496(int slot) { this.selected = slot; }
}
