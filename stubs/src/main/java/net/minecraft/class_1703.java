// Stand-in for the game class net.minecraft.class_1703 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1703 {
    public java.util.List<net.minecraft.class_1735> field_7761 = new java.util.ArrayList<>();
    public int field_7763;
    /** The stack on the cursor, as the server's menu has it. */
    public net.minecraft.class_1799 carried = net.minecraft.class_1799.field_8037;
    public net.minecraft.class_1799 method_34255() { return carried; }
    /** The slot at a menu index. */
    public net.minecraft.class_1735 method_7611(int a0) { return field_7761.get(a0); }
}
