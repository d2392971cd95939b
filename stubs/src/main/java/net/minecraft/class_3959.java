// Stand-in for the game class net.minecraft.class_3959 under intermediary names: the members 017_velratro calls: a ray from one point to another.
package net.minecraft;

public class class_3959 {
    /** Where the ray starts and ends. */
    final class_243 from, to;

    public class_3959(net.minecraft.class_243 a0, net.minecraft.class_243 a1, java.lang.Object a2, java.lang.Object a3, net.minecraft.class_1297 a4) { from = a0; to = a1; }
    protected class_3959() { this(class_243.field_1353, class_243.field_1353, null, null, null); }
    public static class class_242 {
        public static java.lang.Object field_1348;
    }
    public static class class_3960 {
        public static java.lang.Object field_23142;
    }
}
