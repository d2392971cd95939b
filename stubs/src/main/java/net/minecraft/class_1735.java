// Stand-in for the game class net.minecraft.class_1735 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1735 {
    public java.lang.Object field_7871;
    public int field_7872;
    public int field_7873;
    public int field_7874;
    /** The slot's index in its inventory and what it holds (none for a slot made without them). */
    private int index;
    private java.util.function.Supplier<net.minecraft.class_1799> stack;
    public class_1735() {}
    /** A slot of a menu: its inventory and index there, its menu index (field_7874) and place, and where its stack is read. */
    public class_1735(java.lang.Object inventory, int index, int id, int x, int y, java.util.function.Supplier<net.minecraft.class_1799> stack) {
        field_7871 = inventory;
        this.index = index;
        field_7874 = id;
        field_7873 = x;
        field_7872 = y;
        this.stack = stack;
    }
    public int method_34266() { return index; }
    public net.minecraft.class_1799 method_7677() { return stack == null ? null : stack.get(); }
    public boolean method_7682() { return stack != null; }
    public boolean method_7681() { return stack != null && !stack.get().method_7960(); }
}
