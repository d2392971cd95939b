// Stand-in for the game class net.minecraft.class_1735 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1735 {
    public java.lang.Object field_7871;
    public int field_7872;
    public int field_7873;
    public int field_7874;
    public int method_34266() { return 0; }
    public net.minecraft.class_1799 method_7677() { return null; }
    public boolean method_7682() { return false; }
    public boolean method_7681() { return false; }
}
