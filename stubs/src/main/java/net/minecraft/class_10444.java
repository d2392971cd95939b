// Stand-in for the game class net.minecraft.class_10444 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_10444 {
    public java.lang.Object method_70946(java.lang.String a0) { return null; }
    public net.minecraft.class_10444.class_10446 method_65601() { return null; }
    public void method_70947() {}
    public boolean method_65606() { return false; }
    public boolean method_65608() { return false; }
    public java.lang.Object method_65604(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, java.lang.Object a2, java.lang.Object a3, java.lang.Object a4) { return null; }
    public static class class_10445 {
        public static java.lang.Object field_55341;
        public static java.lang.Object field_55342;
    }
    public static class class_10446 {
        public void method_65615(java.lang.Object a0) {}
    }
}
