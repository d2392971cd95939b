// Stand-in for the game class net.minecraft.class_3959 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3959 {
    public class_3959(net.minecraft.class_243 a0, net.minecraft.class_243 a1, java.lang.Object a2, java.lang.Object a3, net.minecraft.class_1297 a4) {}
    protected class_3959() {}
    public static class class_242 {
        public static java.lang.Object field_1348;
    }
    public static class class_3960 {
        public static java.lang.Object field_23142;
    }
}
